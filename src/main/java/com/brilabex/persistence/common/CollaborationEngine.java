/*
 * Runs each comment operation against the collaboration data provider inside a transaction
 * supplied by BaseEngine, handing the provider the same kind of execution context that opens the
 * transaction. Every provider call happens inside a lambda, so checked exceptions are wrapped
 * before they leave it. getCommentAsInfoTable builds on getCommentByID rather than calling the
 * provider itself. Subclasses must supply getType.
 */
package com.brilabex.persistence.common;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.collaboration.Comment;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.DataThing;
import com.brilabex.persistence.provider.ICollaborationDataProvider;
import com.brilabex.persistence.provider.IModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;

/**
 * The CollaborationEngine implements the comment operations of a CollaborationServiceProvider using the
 * collaboration data provider. Every data access is run inside a transaction of the engine.
 */
public abstract class CollaborationEngine<DP extends ICollaborationDataProvider, MP extends IModelProvider> extends BaseEngine<DP, MP>
    implements CollaborationServiceProvider {


    /**
     * Public constructor of the Collaboration Engine.
     *
     * @param id                     - ID of the Entity
     * @param name                   - Name of the Entity
     * @param persistanceProviderName - The name of the persistence provider
     * @param customConfig           - the custom configuration for the entity instance
     * @param dataProvider           - the data provider instance
     * @param modelProvider          - the model provider instance
     */
    public CollaborationEngine(String id, String name, String persistanceProviderName, InfoTable customConfig, DP dataProvider, MP modelProvider) {
        // BaseEngine keeps the data and model providers that getDataProvider later returns to
        // every operation here.
        super(id, name, persistanceProviderName, customConfig, dataProvider, modelProvider);
    }

    /**
     *
     * getType - retrieves the type for the collaboration engine
     *
     * @return - the collaboration type for this engine
     */
    protected abstract RelationshipTypes.BrilabexRelationshipTypes getType();
    
    /**
     * Each operation calls this twice, once for the transaction and once for the provider call, so
     * overriding it changes the context used in both places.
     */
    protected ExecutionContext getExecutionContext() {
        return ExecutionContext.createColaborationExecutionContext(this.getId(), this.getName(), this.getCustomConfig(),
                this.getPersistanceProviderName());
    }
    /**
     * @see com.brilabex.persistence.common.CollaborationServiceProvider#getCommentByID(String)
     */
    @Override
    public Comment getCommentByID(String commentId) throws Exception {
        // The lambda's value becomes the method's result, so a null from the provider reaches the
        // caller unchanged.
        return createTransactionAndReturn(() -> {
            Comment result = null;
            try {
                result = ( (ICollaborationDataProvider) getDataProvider() )
                        .getCommentById(commentId,getExecutionContext());
            } catch (Exception ex) {
                // The provider methods declare checked Exception, which the lambda body cannot
                // throw, so the original exception travels out as the cause of a RuntimeException.
                throw new RuntimeException(ex);
            }
            return result;
        }, getExecutionContext());
    }

    /**
     * @see com.brilabex.persistence.common.CollaborationServiceProvider#getComments(CollaborationEntry entry)
     */
    @Override
    public InfoTable getComments(CollaborationEntry entry) throws Exception {

        // Whatever table the provider builds is returned as is; this method does not shape or
        // filter it.
        return createTransactionAndReturn(() -> {
            InfoTable result = null;
            try {
                result = ( (ICollaborationDataProvider) getDataProvider() )
                        .getComments(entry,getExecutionContext());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            return result;
        }, getExecutionContext());
    }

    /**
     * @see com.brilabex.persistence.common.CollaborationServiceProvider#getCommentAsInfoTable(String)
     */
    @Override
    public InfoTable getCommentAsInfoTable(String commentId) throws Exception {
        InfoTable comments;

        // The table takes the Comment type's layout so that the row from toValueCollection fits
        // its columns.
        comments = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.Comment);
        // The lookup runs in its own transaction; building the table and adding the row happen
        // outside it.
        Comment comment = getCommentByID(commentId);

        // A missing comment becomes a checked Exception here rather than an empty table, unlike
        // getCommentByID, which returns null.
        if (comment == null)
            throw new Exception("Invalid Comment");
        comments.addRow(comment.toValueCollection());

        return comments;
    }

    /**
     * @see com.brilabex.persistence.common.CollaborationServiceProvider#getCommentCount(CollaborationEntry entry)
     */
    @Override
    public int getCommentCount(CollaborationEntry entry) throws Exception {
        // The count comes straight from the provider; the initial zero is always overwritten or
        // discarded when the provider throws.
        return this.createTransactionAndReturn(() -> {
            int result = 0;
            try {
                result = ( (ICollaborationDataProvider) getDataProvider() )
                        .getCommentCount(entry,getExecutionContext());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            return result;
        }, getExecutionContext());
    }

    /**
     * @see com.brilabex.persistence.common.CollaborationServiceProvider#updateComment(Comment)
     */
    @Override
    public void updateComment(Comment comment) throws Exception {
        // createTransaction is used because there is no value to return; any failure surfaces only
        // as the wrapped exception.
        this.createTransaction(() -> {
            try {
                ( (ICollaborationDataProvider) getDataProvider() ).updateComment(comment, getExecutionContext());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }, this.getExecutionContext());
    }

    /**
     * @see com.brilabex.persistence.common.CollaborationServiceProvider#deleteComment(Comment)
     */
    @Override
    public void deleteComment(Comment comment) throws Exception {
        // The whole Comment is passed, not just its id, so the provider decides which of its
        // fields identify the row to delete.
        this.createTransaction(() -> {
            try {
                ( (ICollaborationDataProvider) getDataProvider() ).deleteComment(comment,getExecutionContext());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }, this.getExecutionContext());
    }

    /**
     * @see com.brilabex.persistence.common.CollaborationServiceProvider#addComment(DataThing, Comment)
     */
    @Override
    public String addComment(DataThing collaborationEntry, Comment comment) throws Exception {
        // The string returned is exactly what the provider's addComment produces, and it may be
        // null if the provider returns nothing.
        return this.createTransactionAndReturn(() -> {
            String result = null;
            try {
                result = ( (ICollaborationDataProvider) getDataProvider() )
                        .addComment(collaborationEntry, comment,getExecutionContext());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            return result;
        }, getExecutionContext());
    }


}
