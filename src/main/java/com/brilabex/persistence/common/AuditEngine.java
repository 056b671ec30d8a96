/*
 * Records and reads audit entries through a pluggable audit data provider, and runs every provider
 * call inside a transaction from the inherited createTransaction or createTransactionAndReturn
 * helpers. Each public operation first validates its arguments and then fetches the one shared
 * ExecutionContext, which is built lazily on first use. It then hands a lambda wrapping the
 * provider call to the transaction helper. Query results meant for callers are converted to
 * InfoTables whose data shape depends on whether entry ids are requested. The two data shapes are
 * looked up once per engine, and construction fails if either is missing.
 */
package com.brilabex.persistence.common;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.provider.AuditQueryCriteria;
import com.brilabex.persistence.provider.IAuditDataProvider;
import com.brilabex.persistence.provider.IAuditModelProvider;
import com.brilabex.persistence.provider.IDataEntryCloseableIterator;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.subsystems.audit.data.AuditEntry;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.joda.time.DateTime;

/**
 * Transaction based engine that persists and queries audit entries through an {@link IAuditDataProvider}.
 */
public class AuditEngine extends BaseEngine<IAuditDataProvider, IAuditModelProvider> implements AuditServiceProvider{
  /**
   * Starts null and is filled by the first getExecutionContext call, after which every operation
   * reuses the same instance.
   */
  private ExecutionContext context;
  /**
   * Field initializers run after the super constructor returns but before the null checks below,
   * so those checks see the result of these lookups.
   */
  private DataShapeDefinition auditHistoryDataShape = DataShapeManager.getInstance().getDataShapeDefinition("AuditHistory");
  private DataShapeDefinition auditEntryDataShape = DataShapeManager.getInstance().getDataShapeDefinition("AuditEntry");
      
 /**
   * Calls the super class {@link BaseEngine} constructor with the same arguments and checks that the
   * AuditHistory and AuditEntry data shapes are available.
   */
  private AuditEngine(String id, String name, String persistenceProviderName, InfoTable customConfig,
      IAuditDataProvider dataProvider, IAuditModelProvider modelProvider) {
    // Runs before the data-shape fields are assigned, so BaseEngine's constructor cannot rely on
    // them.
    super(id, name, persistenceProviderName, customConfig, dataProvider, modelProvider);
    
    // Failing here means no engine instance exists at all, rather than one that fails later inside
    // toInfoTable or while building the context.
    if(auditHistoryDataShape == null){
      throw new RuntimeException("DataShape AuditHistory could not be retrieved from the platform.");
    }
    
    if(auditEntryDataShape == null){
      throw new RuntimeException("DataShape AuditEntry could not be retrieved from the platform.");
    }
  }

  /**
   * Creates a new instance of the AuditEngine, using the data provider returned by
   * {@link BaseEngine#getDataProvider(String, com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes)}
   * and no model provider.
   */
  public static AuditEngine createInstance(String id, String name, String persistenceProviderName, InfoTable customConfig,
      RelationshipTypes.BrilabexRelationshipTypes itemEntityType) throws Exception {
    ArgumentValidator.validateNotBlank(id, "Id for audit engine cannot be null or empty");
    ArgumentValidator.validateNotBlank(name, "Name for audit engine cannot be null or empty");
    ArgumentValidator.validateNotBlank(persistenceProviderName, "persistenceProviderName for audit engine cannot be null or empty");
    ArgumentValidator.validateNotNull(itemEntityType, "ItemEntityType for audit engine cannot be null");
    
    // The provider found for the persistence provider name and entity type is cast to
    // IAuditDataProvider, so a provider of another type raises ClassCastException here; the model
    // provider is always null.
    return new AuditEngine(id, name, persistenceProviderName, customConfig, (IAuditDataProvider) getDataProvider(persistenceProviderName, itemEntityType), null);
  }

  public DataShapeDefinition getAuditHistoryDataShape(){
    return this.auditHistoryDataShape;
  }
  
  /**
   * 
   * @return An instance of {@link ExecutionContext}, created on first use and cached afterwards
   */
  private ExecutionContext getExecutionContext(){
    if(this.context != null){
            return this.context;
    }
    
    // The context is bound to the AuditHistory shape, not the AuditEntry shape, together with this
    // engine's id, name, custom configuration and provider name.
    context =  ExecutionContext.createAuditExecutionContext(getId(), getName(), this.getAuditHistoryDataShape(), this.getCustomConfig(), this.getPersistanceProviderName());
    return context;
  }
  
  /**
   * @see AuditServiceProvider#addEntry(AuditEntry)
   */
  @Override
  public String addEntry(AuditEntry entry) throws Exception {
    ArgumentValidator.validateNotNull(entry, "Audit entry cannot be null");
    //Applying the transaction pattern for persisting the data
    ExecutionContext executionContext = this.getExecutionContext();
    
    // Any exception from the provider call is rethrown as a RuntimeException whose cause is the
    // original, so it can leave the lambda.
    return createTransactionAndReturn(() -> {
      try {
        return this.getDataProvider().addEntry(entry, executionContext);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }, executionContext);
  }

  /**
   * @see AuditServiceProvider#addEntries(List)
   */
  @Override
  public void addEntries(List<AuditEntry> entries) throws Exception {
    // Rejects both null and empty lists, so the provider is never called with nothing to add.
    ArgumentValidator.validateNotNullOrEmpty(entries, "List of audit entries cannot be null or empty");
    //Applying the transaction pattern for persisting the data
    ExecutionContext executionContext = this.getExecutionContext();
    
    createTransaction(() -> {
        try {
          // Unlike addEntry, the provider receives only the list; the execution context goes only
          // to the transaction helper.
          this.getDataProvider().addEntries(entries);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }, executionContext);
  }

  /**
   * @see AuditServiceProvider#getEntryById(String)
   */
  @Override
  public AuditEntry getEntryById(String auditEntryId) throws Exception {
    ArgumentValidator.validateNotBlank(auditEntryId, "Id of audit entry cannot be null or empty");
    ExecutionContext executionContext = this.getExecutionContext();
    return createTransactionAndReturn(() -> {
      try {
        return this.getDataProvider().getEntryById(auditEntryId, executionContext);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }, executionContext);
  }

  @Override
  public List<AuditEntry> getEntries(final int maxItems) throws Exception {
       // Boxed so it can be passed to validateRange and printed with intValue(); a maxItems of -1,
       // for example, is rejected before any transaction is opened.
       Integer maxItemsLowerLimit = 0;
       ArgumentValidator.validateRange(maxItems, 
                                       maxItemsLowerLimit, 
                                       Integer.MAX_VALUE, 
                                       String.format("Max number of entries should be greater than %d and "
                                                     + "lower than %d.", maxItemsLowerLimit.intValue(), Integer.MAX_VALUE));
       ExecutionContext executionContext = this.getExecutionContext();
       return createTransactionAndReturn(() -> {
           try {
                 return this.getDataProvider().getEntries(maxItems, executionContext);
           } catch (Exception e) {
                 throw new RuntimeException(e);
           }
         }, executionContext);
     
        }

  /**
   * @see AuditServiceProvider#getEntriesBetween(Timespan)
   * 
   */
  @Override
  public List<AuditEntry> getEntriesBetween(final Timespan timespan) throws Exception {
    ArgumentValidator.validateNotNull(timespan, "Timespan cannot be null");
    ExecutionContext executionContext = this.getExecutionContext();
    
    return createTransactionAndReturn(() -> {
      try {
        // The timespan alone is passed to the provider, while the context is still used to open
        // the transaction.
        return this.getDataProvider().getEntriesBetween(timespan);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }, executionContext);
  }

  @Override
  public long getEntryCount() throws Exception {
    ExecutionContext executionContext = this.getExecutionContext();
    
    return createTransactionAndReturn(() -> {
      try {
        // The provider's long result is returned through the transaction helper as the method's
        // long result.
        return this.getDataProvider().getEntryCount();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }, executionContext);
  }

  @Override
  public long getEntryCount(final AuditQueryCriteria queryCriteria) throws Exception {
    ArgumentValidator.validateNotNull(queryCriteria, "Argument [queryCriteria] cannot be null.");
    ExecutionContext executionContext = this.getExecutionContext();
    
    return createTransactionAndReturn(() -> {
        try {
          // Unlike the overload without arguments, this count is filtered by the criteria and also
          // receives the execution context.
          return this.getDataProvider().getEntryCount(queryCriteria, executionContext);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }, executionContext);
  }

  @Override
  public InfoTable queryEntries(final AuditQueryCriteria queryCriteria) throws Exception {
    ArgumentValidator.validateNotNull(queryCriteria, "Query criteria cannot be null");
    
    ExecutionContext executionContext = this.getExecutionContext();
    return createTransactionAndReturn(() -> {
      try {
        // The criteria's isIdReturned flag decides both the table's data shape and how each row is
        // built, so the two always match.
        return toInfoTable(this.getDataProvider().queryEntries(queryCriteria, executionContext), queryCriteria.isIdReturned());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }, executionContext);
  }

  /**
   * With shouldReturnId true the table takes the AuditEntry shape and rows come from
   * toValueCollection(true); with false it takes the AuditHistory shape and
   * toValueCollection(false).
   */
  private InfoTable toInfoTable(List<AuditEntry> auditEntries, boolean shouldReturnId){
    InfoTable auditEntriesInfoTable =  new InfoTable();
    
    if(shouldReturnId){
      // Each table gets its own clone() of the stored definition instead of the field's object
      // itself.
      auditEntriesInfoTable.setDataShape(this.auditEntryDataShape.clone());
    }
    else{
      auditEntriesInfoTable.setDataShape(this.auditHistoryDataShape.clone());
    }
    
    // emptyIfNull turns a null provider result into an empty loop, so a null list yields a table
    // that has its data shape but no rows.
    for (AuditEntry match : CollectionUtils.emptyIfNull(auditEntries)) {
      ValueCollection vc = match.toValueCollection(shouldReturnId);
      auditEntriesInfoTable.addRow(vc);
    }
    
    return auditEntriesInfoTable;
    
  }
  
  @Override
  public IDataEntryCloseableIterator<AuditEntry> getEntryIterator(Timespan timespan) {
    return null;
  }

  @Override
  public void purgeEntries(final DateTime purgeDateTime) throws Exception {
    ArgumentValidator.validateNotNull(purgeDateTime, "Date time to purge cannot be null");
    // getExecutionContext() is evaluated as an argument before createTransaction runs, so the
    // context exists before the purge lambda executes; entries are removed by the provider
    // according to purgeDateTime.
    createTransaction(() -> {
      try {
        this.getDataProvider().purgeEntries(purgeDateTime);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }, this.getExecutionContext());
    
  }
}
