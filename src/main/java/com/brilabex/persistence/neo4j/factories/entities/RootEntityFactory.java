package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.logging.LogUtilities;
import com.brilabex.logging.collections.ConfigurationChangeCollection;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.neo4j.utils.TagUtilities;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.INamedObject;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.constants.Aspects;

import org.joda.time.DateTime;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.slf4j.Logger;

/**
 * Model Provider factory for any configuration entities that derive from RootEntity.
 *
 *
 */
public abstract class RootEntityFactory<T> extends BasePersistenceFactory<T> implements IRootEntityModelProvider<T> {

    /**
     * Shared by all factory instances; the first constructed factory fetches it and later ones
     * reuse it.
     */
    protected static GraphDatabaseService neo  = null;
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(RootEntityFactory.class);
    

    /**
     * Default Constructor.
     *
     */
    public RootEntityFactory() {
        // Lazy one-time lookup; factories built before the database service exists would store
        // null and the next constructor would retry.
        if (neo == null) {
            neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
        }
    }
    
    /**
     * Returns the active Graph database instance.
     * 
     * @return  Graph database instance.
     */
    @Override
    public GraphDatabaseService getDatabaseReference() {
        return neo;
    }


    /**
     * Remove entity from Graph Database.
     * 
     * @param entity  The Entity to remove
     * @throws Exception 
     */
    @Override
    public void deleteFromStorage(T entity) throws Exception {
        // Index entries are removed before the node itself so no index points at a deleted node.
        Node node = NodeUtilities.getNodeFromID((((RootEntity)entity).getID()));
        // direct property deletes
        deleteNameFromNeo(node, (RootEntity)entity);
        deleteModelTagsFromNeo(node, (RootEntity)entity);
        deleteNode(node);
    }


    /**
     * Retrieve entity from Graph Database by the identifier.
     *
     * @param id Entity identifier
     * @return The populated Entity.
     */
    @Override
    public T fromStorage(String id) throws Exception {
        // do nothing
        return null;
    }


    
    /**
     * Convert entity to Graph Database format.
     *
     * @param entity The Entity instance.
     * @return The Entity identifier.
     */
    @Override
    public String toStorage(T entity) throws Exception {
        // do nothing
        return null;
    }

    
    /**
     * Read RootEntity (Thing, Template, Shape and any other RootEntity type) from the database.
     * 
     * @param node          The RootEntity node.
     * @param entity        The Entity instance to receive the properties.
     * @throws Exception
     */
    public void readRootEntityFromNeo (Node node, RootEntity entity) throws Exception {
        // direct property reads
        readNameFromNeo (node,  entity);
        // relationship derived property reads
        readOwnerFromNeo (node, entity);
        // Version reading can write to the node when the timestamp is missing, so a read may
        // modify storage.
        readVersionFromNeo (node, entity);
        readTagsFromNeo (node, entity);
        readDocumentationFromNeo (node, entity);
        // Aspects are rebuilt from scratch from "aspect"-prefixed properties; anything set on the
        // entity earlier is discarded.
        readAspectsFromNeo(node, entity);
        readHomeMashupFromNeo(node, entity);
    }

    
    /**
     * Persist the RootEntity content and all owning objects to the database.
     * 
     * @param node          The RootEntity node.
     * @param entity        The Entity instance to persist.
     * @throws Exception
     */
    public void writeRootEntityToNeo (Node node, RootEntity entity) throws Exception {
        // Stamps a new last-modified time on every save, before the rest of the entity is written.
        writeVersionToNeo (node, entity);
        // Name is written with the index so the node stays findable by name, description, type and
        // identifier.
        writeNameToNeo (node, entity, true);
        writeOwnerToNeo(node, entity);
        writeDocumentationToNeo(node, entity);
        writeAspectsToNeo(node,  entity);
        writeHomeMashupToNeo(node,  entity);
        // Pending changes are merged into stored ones and then cleared from the entity, so calling
        // this twice does not duplicate them.
        writeConfigurationChangesToNeo(node,  entity);
        // The imported avatar is written and cleared, so a second save without a new import writes
        // whatever the entity then returns.
        writeAvatarToNeo(node, entity);
        writeModelTagsToNeo(node,  entity);
        // Permissions are written last, after all other root properties.
        writePermissionsToNeo(node,  entity);
    }
    
    
    /**
     * Common method to write the Name property, optionally, one stop shop to write the index as well.
     * 
     * @param node          The Node being persisted.
     * @param entity        The Entity.
     * @param withIndex     Set to true to write name, type and tag index.
     * @throws Exception
     */
    private void writeNameToNeo (Node node, INamedObject entity, boolean withIndex) throws Exception {
        node.setProperty("name", entity.getName());
        // An empty description is not written, so an old description stays on the node;
        // readNameFromNeo returns "" when none is stored.
        if (StringUtilities.isNonEmpty(entity.getDescription())) {
            node.setProperty("description", entity.getDescription());
        }
        // write index
        NamedValueCollection nv = new NamedValueCollection();
        // Only Things contribute an "identifier" to the index, and only when it is non-empty.
        if (entity instanceof Thing) {
            String identifier = ((Thing)entity).getIdentifier();
            if (StringUtilities.isNonEmpty(identifier))
            	nv.put("identifier", identifier);
        }
        if (withIndex) 
        	IndexUtilities.writeModelIndex(node, entity.getName(), entity.getDescription(), NodeUtilities.getNodeType(node), nv);
    }

    
    
    /**
     * Restore the Name and Description fields from database.
     * 
     * @param node      The Node being queried for its properties.
     * @param entity    The entity to receive the properties. May be any entity type implementing INamedObject.
     * @throws Exception
     */
    private void readNameFromNeo(Node node, INamedObject entity) throws Exception {
        // "name" has no default, so a node without it fails the read.
        entity.setName((String)node.getProperty("name"));
        entity.setDescription((String)node.getProperty("description", ""));
    }
    
    
    /**
     * Delete the named object properties.
     * 
     * @param node      The Node being queried for its properties.
     * @param entity    The entity to receive the properties. May be any entity type implementing INamedObject.
     * @throws Exception
     */
    protected void deleteNameFromNeo(Node node, INamedObject entity) throws Exception {
    	IndexUtilities.removeModelIndex(node);
    }


    
    /**
     * Restores the home mashup property.
     * 
     * @param node    The Node being queried for its properties.
     * @param entity  The entity to receive the properties. Must be a RootEntity.
     * @throws Exception
     */
    private void readHomeMashupFromNeo(Node node, RootEntity entity) throws Exception {
        entity.setHomeMashup((String)node.getProperty("homeMashup", ""));
    }
    

    
    /**
     * Saves the home mashup property.
     * 
     * @param node      The Node being persisted.
     * @param entity    The entity to persisted. Must be a RootEntity.
     */
    private void writeHomeMashupToNeo(Node node,  RootEntity entity) {
        node.setProperty("homeMashup", entity.getHomeMashup());
    }
    
    
    /**
     * Persists the model tags associated with the entity to the graph database.
     * 
     * @param node      The Node being persisted.
     * @param entity    The entity to persisted. Must implement ITaggableObject.
     * @throws Exception
     */
    private void writeModelTagsToNeo(Node node,  ITaggableObject entity) throws Exception {
        TagUtilities.writeModelTags(node, entity.getTags());
    }
    
    
    /**
     * Reads the tags associated with the entity from the graph database.
     * 
     * @param node      The Node being queried for its properties.
     * @param entity    The entity to receive the properties. May be any entity type implementing ITaggableObject.
     * @throws Exception
     */
    private void readTagsFromNeo(Node node,  ITaggableObject entity) throws Exception {
        // Tags stay as the entity already had them when the property is missing or empty.
        String sTags = (String)node.getProperty("tags", null);
        if (StringUtilities.isNonEmpty(sTags)){
            entity.setTags(TagCollection.fromJSON(JSONUtilities.readJSONArray(sTags)));
        }
    }
    
    
    /**
     * Delete the model tags for the entity.
     * 
     * @param node      The Node being queried for its properties.
     * @param entity    The entity to receive the properties. May be any entity type implementing ITaggableObject.
     * @throws Exception
     */
    protected void deleteModelTagsFromNeo(Node node, ITaggableObject entity) throws Exception {
    	IndexUtilities.removeModelTagIndex(node);
    }
    
    
    
    /**
     * Persist the data tags associated with the entity. 
     * This is specific to Things and Streams and not derived from IDataEntity so this call should be manual.
     * 
     * @param node      The Node being persisted.
     * @param entity    The entity to persisted. Must implement ITaggableObject.
     * @throws Exception
     */
    public void writeDataTagsToNeo(Node node,  ITaggableObject entity) throws Exception {
        TagUtilities.writeDataTags(node, entity.getTags());
    }

    /**
     * Delete the data tags for the entity.  
     * This is specific to Things and Streams and not derived from IDataEntity so this call should be manual.
     * 
     * @param node      The Node being persisted.
     * @param entity    The entity to persisted. Must implement ITaggableObject.
     * @throws Exception
     */
    public void deleteDataTagsFromNeo(Node node, ITaggableObject entity) throws Exception {
    	IndexUtilities.removeDataTagIndex(node);
    }
    
    
    
    
    public void writeImageToNeo(Node node, String propertyName, byte[] image) throws Exception{
        node.setProperty(propertyName, image);
    }

    
    
    /**
     * Persists the entity's imported avatar to the Graph Database
     * and then clears the imported avatar on the entity.
     * 
     * @param node      Graph Database Node.
     * @param entity    Entity instance. Must implement IAvatar.
     * @throws Exception
     */
    private void writeAvatarToNeo (Node node, IAvatar entity) throws Exception {
        node.setProperty("avatar", entity.getImportedAvatar());
        entity.clearImportedAvatar();
    }

    
    /**
     * Persist any Aspects associated with the entity to the Graph Database.
     * 
     * @param node      Graph Database Node.
     * @param entity    Entity instance. Must implement IAspectContainer.
     * @throws Exception
     */
    private void writeAspectsToNeo(Node node, IAspectContainer entity) throws Exception {
        for (String aspectName : entity.getAspects().keySet()) {
            // Each aspect is stored under a qualified "aspect" name so readAspectsFromNeo can find
            // it by prefix.
            Object value = entity.getAspects().getSerializedValue(aspectName);
            node.setProperty(Aspects.createQualifiedName("aspect", aspectName), value);
        }
    }
    
    
    /**
     * Retrieve and restore any Aspects associated to this node.
     * 
     * @param node      Graph Database Node.
     * @param entity    Entity instance. Must implement IAspectContainer.
     * @param baseType  Define the BaseType constraint for the converted primitives.
     * @throws Exception
     */
    private void readAspectsFromNeo(Node node, IAspectContainer entity, BaseTypes baseType) throws Exception{
        entity.setAspects (new AspectCollection());
        
        Iterable<String> propNames = node.getPropertyKeys();
        for (String propName : propNames) {
            // Any property whose key starts with "aspect" is treated as an aspect, so other
            // properties must not use that prefix.
            if (propName.startsWith("aspect")) {
                String aspect = Aspects.splitQualifiedName(propName)[1];

                Object oValue = node.getProperty(propName);
                // Type-specific aspects are converted with the caller's base type; others use the
                // aspect's own declared type.
                if (Aspects.isTypeSpecific(aspect)) {
                    entity.getAspects().put(aspect,  BaseTypes.ConvertToPrimitive(oValue, baseType));
                } else {
                    entity.getAspects().put(aspect,  BaseTypes.ConvertToPrimitive(oValue, Aspects.getAspectType(aspect)));
                }
            }
        }
    }
    
    
    
    /**
     * Retrieve and restore any Aspects associated to this node.
     * 
     * @param node      Graph Database Node.
     * @param entity    Entity instance. Must implement IAspectContainer.
     * @throws Exception
     */
    private void readAspectsFromNeo (Node node, IAspectContainer entity) throws Exception {
        // Entity-level aspects default to STRING for type-specific values.
        this.readAspectsFromNeo(node, entity, BaseTypes.STRING);
    }
    
    
    
    /**
     * Persist the RootEntity's Last Modified Date property.
     * 
     * @param node
     * @param entity
     * @throws Exception
     */
    private void writeVersionToNeo(Node node, RootEntity entity) throws Exception {
        entity.setLastModifiedDate(DateTime.now());
        node.setProperty("lastModifiedDate", entity.getLastModifiedDate().getMillis());
    }
    
    
    
    /**
     * Restore the RootEntity's Last Modified Date property.
     * 
     * @param node
     * @param entity
     * @throws Exception
     */
    private void readVersionFromNeo(Node node,  RootEntity entity) throws Exception {
    	// we may have an old model without this property, just assign an arbitrary value if not set
    	if (node.hasProperty("lastModifiedDate")) {
    		// Stored as epoch milliseconds, matching writeVersionToNeo.
    		entity.setLastModifiedDate(new DateTime((Long)node.getProperty("lastModifiedDate")));
    	} else {
    		// Nodes lacking the property get the current time, and it is saved so later reads are
    		// stable.
    		entity.setLastModifiedDate(DateTime.now());
    		node.setProperty("lastModifiedDate", entity.getLastModifiedDate().getMillis());
    	}
    }
    
    
    
    /**
     * Restore the RootEntity's Documentation.
     * 
     * @param node
     * @param entity
     * @throws Exception
     */
    private void readDocumentationFromNeo(Node node,  RootEntity entity) throws Exception {
        // Missing documentation reads as an empty string.
        entity.setDocumentationContent((String)node.getProperty("documentationContent", ""));

    }
    
    
    
    
    /**
     * Persist the RootEntity's Documentation.
     * @param node
     * @param entity
     * @throws Exception
     */
    private void writeDocumentationToNeo(Node node,  RootEntity entity) throws Exception {
        node.setProperty("documentationContent", entity.getDocumentationContent());

    }
    
    
    private void writeConfigurationChangesToNeo(Node node,  RootEntity entity) throws Exception {
        // Only touches storage when there are pending changes; otherwise the stored list is left
        // as is.
        if(CollectionUtilities.isNonEmpty(entity.getPendingConfigurationChanges())){
            ConfigurationChangeCollection changes = entity.loadConfigurationChanges();
            changes.mergeChanges(entity.getPendingConfigurationChanges());
            entity.clearConfigurationChanges();
            node.setProperty("configurationChanges", JSONUtilities.writeJSONArray(changes.toJSON()));
        }
    }
    
    
    protected void writeConfigurationDataToNeo(Node node,  IConfigurableObject entity) throws Exception {
        // Always overwrites the whole configuration table set as one JSON string.
        node.setProperty("configurationTables", JSONUtilities.writeJSON(entity.getConfigurationData().toJSON()));
    }
    
    protected void readConfigurationDataFromNeo(Node node, IConfigurableObject entity) throws Exception {
        ConfigurationTableCollection configurationData = new ConfigurationTableCollection();
        // Without stored tables the entity gets an empty collection rather than null.
        String jsonContent = (String)node.getProperty("configurationTables", null);
        if (jsonContent != null) {
            configurationData = ConfigurationTableCollection.fromJSON(JSONUtilities.readJSON(jsonContent));
        }
        entity.setConfigurationData(configurationData);
    }
    
    
    
    /////////////////////////////////////////////////////////////////////////
    // persistence provider interface
    // The provider method implementations are 'light' versions of the full
    // neo methods: they read and write single properties by entity id.
    /////////////////////////////////////////////////////////////////////////
    
    /**
     * Persists the run time permissions for the entity.
     * 
     * @param id    The id of the entity.
     * @param permissions   The collection of permissions.
     * @throws Exception
     */
    @Override
    public void setRunTimePermissions(String id, RunTimePermissionCollection permissions) throws Exception{
        // These provider setters update one property by entity id without loading or rewriting the
        // full entity.
        NodeUtilities.setJSONPropertyFromID(id, "runTimePermissions", permissions.toJSON());
    }

    
    /**
     * Persists the design time permissions for the entity.
     * 
     * @param id    The id of the entity.
     * @param permissions   The collection of permissions.
     * @throws Exception
     */
    @Override
    public void setDesignTimePermissions(String id, DesignTimePermissionCollection permissions) throws Exception{
        NodeUtilities.setJSONPropertyFromID(id, "designTimePermissions", permissions.toJSON());
    }

    
    /**
     * Persists the visibility permission collection for this node.
     * 
     * @param id    The id of the entity.
     * @param permissions   The collection of permissions.
     * @throws Exception
     */
    @Override
    public void setVisibilityPermissions(String id,  VisibilityPermissionCollection permissions) throws Exception{
        NodeUtilities.setJSONPropertyFromID(id, "visibilityPermissions", permissions.toJSON());
    }
    
    
    /**
     * Sets the description for this entity.
     * 
     * @param id            The id of the entity.
     * @param description   The description for this entity.
     */
    @Override
    public void setDescription(String id, String description){
        NodeUtilities.setPropertyFromID(id, "description", description);
    }
    
    
    /**
     * Removes the home mashup property value.
     * 
     * @param id    The id of the entity.
     */
    @Override
    public void removeHomeMashup (String id){
        NodeUtilities.removePropertyFromID(id, "homeMashup");
    }
    
    
    /**
     * Sets the home mashup property value.
     * 
     * @param id            The id of the entity.
     * @param homeMashup    The home mashup name for this entity.
     */
    @Override
    public void setHomeMashup (String id,  String homeMashup){
        NodeUtilities.setPropertyFromID(id, "homeMashup", homeMashup);
    }
    
    
    
    /**
     * Sets the owner property value.
     * 
     * @param entityId  The id of the entity.
     * @param owner     The owner entity reference.
     */
    @Override
    public void setOwner (String entityId,  EntityReference owner){
        try{
            // Serialization or storage failures are printed and swallowed, so the caller is not
            // told the owner was not saved.
            NodeUtilities.setPropertyFromID(entityId, "owner", JSONUtilities.writeJSON(owner.toJSON()));
        } catch (Exception e){
               e.printStackTrace();     
        }
    }
    
    
    
    /**
     * Sets the avatar byte array.
     * 
     * @param id
     * @param avatar  the avatar image in byte array form.
     */
    @Override
    public void setImportedAvatar (String id,  byte[] avatar){
        NodeUtilities.setPropertyFromID(id, "avatar", avatar);
    }
    
    
    
    /**
     * Sets the configuration tables.
     * 
     * @param id    The id of the entity.
     * @param ctc   The configuration tables.
     */
    @Override
    public void setConfigurationTables (String id,  ConfigurationTableCollection ctc) {
        try{
            NodeUtilities.setPropertyFromID(id, "configurationTables", JSONUtilities.writeJSON(ctc.toJSON()));
        } catch (Exception e){
               e.printStackTrace();     
        }
    }

    
    /**
     * Returns the configuration changes associated to the entity.
     * 
     * @return  the configuration changes, empty if none are stored or they cannot be parsed.
     */
    @Override
    public ConfigurationChangeCollection getConfigurationChanges (String id) {
        String configChanges = (String)NodeUtilities.getPropertyFromID(id,"configurationChanges", null);
        ConfigurationChangeCollection changes = null;
        // Returns an empty collection both when nothing is stored and when the stored JSON cannot
        // be parsed, so callers never get null.
        if (configChanges != null) {
            try {
                changes = ConfigurationChangeCollection.fromJSON(JSONUtilities.readJSONArray(configChanges));
            } catch (Exception e){
                changes = new ConfigurationChangeCollection();
            }
        } else {
            changes = new ConfigurationChangeCollection();
        }
        return changes;
    }

    
    
    /**
     * Sets the configuration changes for the entity.
     * 
     * @param entityId  The id of the entity.
     * @param ccc       The configuration changes.
     */
    @Override
    public void setConfigurationChanges (String entityId,  ConfigurationChangeCollection ccc){
        try{
            NodeUtilities.setPropertyFromID(entityId, "configurationChanges", JSONUtilities.writeJSONArray(ccc.toJSON()));
        } catch (Exception e){
               e.printStackTrace();     
        }        
    }
    /**
     * Sets the model tags for the entity.
     * 
     * @param id    The id of the entity.
     * @param tags  The model tags.
     */
    @Override
    public void setTags (String id,  TagCollection tags) {
        // Any failure writing tags is silently ignored.
        try {
            TagUtilities.writeModelTags(NodeUtilities.getNodeFromID(id), tags);
        } catch (Exception e){
        }
    }


    /**
     * Returns the avatar for the entity.
     * 
     * @return  the avatar image in byte array form, empty if none is stored.
     */
    @Override
    public byte[] getAvatar (String id) {
        // Returns an empty array, not null, when no avatar is stored.
        return (byte[])NodeUtilities.getPropertyFromID(id, "avatar", new byte[0]);
    }
}
