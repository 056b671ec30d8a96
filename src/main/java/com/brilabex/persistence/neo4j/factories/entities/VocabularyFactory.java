/*
 * Stores a Vocabulary as a Neo4j node, with static helpers that keep each term on its own node.
 * toStorage saves the vocabulary's fields, then merges any imported terms into the stored ones by
 * name. deleteFromStorage clears terms and references before it removes the node.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.neo4j.utils.VocabularyUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.vocabularies.VocabularyTerm;
import com.brilabex.vocabularies.VocabularyTermCollection;

import org.neo4j.graphdb.Node;

public class VocabularyFactory extends RootEntityFactory<Vocabulary> {

    /**
     * Relationship type given to newly created vocabulary nodes; set once by the constructor.
     */
    private RelationshipTypes.BrilabexRelationshipTypes _tagType = null;

    public VocabularyFactory(RelationshipTypes.BrilabexRelationshipTypes tagType) {
        _tagType = tagType;
    }

    @Override
    public Vocabulary fromStorage(String id) throws Exception {
        Vocabulary vocabulary = new Vocabulary();
        Node node = NodeUtilities.getNodeFromID(id);
        vocabulary.setID(id);
        readRootEntityFromNeo(node, vocabulary);
        // No default is given, so a node without "isDynamic" makes getProperty throw.
        vocabulary.setDynamic((Boolean) node.getProperty("isDynamic"));
        readPermissionsFromNeo(node, vocabulary);
        return vocabulary;
    }

    @Override
    public String toStorage(Vocabulary entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null) {
            node = createEntityNode(entity, _tagType);
        }
        writeRootEntityToNeo(node, entity);
        node.setProperty("isDynamic", entity.isDynamic());

        VocabularyTermCollection importedTerms = entity.getImportedTerms();
        // Using imported terms to replace or append vocabularies to current one;
        if (importedTerms != null && importedTerms.size() > 0) {
            VocabularyTermCollection allTerms = VocabularyUtilities.getAllTerms(entity);
            // First pass: a stored term with a matching imported name passes its ID to the
            // imported term so the update hits the existing node; an unmatched one is deleted only
            // for a non-dynamic vocabulary.
            for (VocabularyTerm term : allTerms.values()) {
                VocabularyTerm newTerm = importedTerms.get(term.getName());
                if (newTerm != null) {
                    newTerm.setID(term.getID());
                } else {
                    if (!entity.isDynamic()) {
                        VocabularyUtilities.deleteVocabularyTerm(entity, term);
                    }
                }
            }
            // Second pass checks against the snapshot taken before deletions; with stored {a,b}
            // and imported {b,c}, b is updated and c added, leaving {b,c}, or {a,b,c} when
            // dynamic.
            for (VocabularyTerm term : importedTerms.values()) {
                VocabularyTerm existingTerm = allTerms.get(term.getName());
                if (existingTerm != null) {
                    VocabularyUtilities.updateVocabularyTerm(entity, term);
                } else {
                    VocabularyUtilities.addVocabularyTerm(entity, term);
                }
            }
        }

        return entity.getID();
    }

    @Override
    public void deleteFromStorage(Vocabulary entity) throws Exception {
        // Terms are purged and the vocabulary is removed from other entities before the node
        // itself goes.
        VocabularyUtilities.purgeTerms(entity);
        VocabularyUtilities.removeVocabularyFromEntities(entity);
        Node entityNode = NodeUtilities.getNodeFromID(entity.getID());
        deleteNameFromNeo(entityNode, entity);
        // Name and model tags are removed while the node still exists, then the node is deleted.
        deleteModelTagsFromNeo(entityNode, entity);
        deleteNode(entityNode);
    }

    public static VocabularyTerm readVocabularyTermFromStorage(String id) {
        VocabularyTerm vocabularyTerm = new VocabularyTerm();
        Node node = NodeUtilities.getNodeFromID(id);
        vocabularyTerm.setID(id);
        vocabularyTerm.setName((String) node.getProperty("name"));
        // Name is required; a missing description falls back to the name.
        vocabularyTerm.setDescription((String) node.getProperty("description", vocabularyTerm.getName()));
        return vocabularyTerm;
    }

    public static String writeVocabularyTermToStorage(VocabularyTerm entity, String parentId) {
        Node node = NodeUtilities.getNodeFromID(entity.getID());
        if (node == null) {
            // Term nodes are created directly rather than through createEntityNode, then typed and
            // given an ID here.
            node = neo.createNode();
            writeTypeToNeo(node, RelationshipTypes.BrilabexRelationshipTypes.VocabularyTerm);
            entity.setID(NodeUtilities.getIDFromNode(node));
        }
        node.setProperty("name", entity.getName());
        node.setProperty("description", entity.getDescription());
        // The parent ID is stored under both "parentId" and "containerID" with the same value.
        node.setProperty("parentId", parentId);
        node.setProperty("containerID", parentId);
        return entity.getID();
    }

    public static void deleteVocabularyTermFromStorage(VocabularyTerm entity) throws Exception {
        Node entityNode = NodeUtilities.getNodeFromID(entity.getID());
        entityNode.delete();
    }

}
