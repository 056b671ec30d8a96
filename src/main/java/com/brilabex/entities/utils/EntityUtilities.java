package com.brilabex.entities.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.server.endpoints.EndpointBindingRegistry;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.interfaces.IHierarchicalEntity;
import com.brilabex.logging.ConfigurationChange;
import com.brilabex.logging.LogUtilities;
import com.brilabex.logging.collections.ConfigurationChangeCollection;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.utils.ESAPIUtilities;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.system.subsystems.websockets.WSCommunicationsSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.IConnectedDevice;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.properties.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BrilabexExtensionApiClass ( since = { 6, 6 }, canInstantiate = true )
public final class EntityUtilities
{
    private static final String ME_KEYWORD = "me";

    private static final String TYPE_ENTITYDESCRIPTOR = "EntityDescriptor";
    private static final String TYPE_ENTITYNETWORK = "EntityNetwork";

    // Matches separator and control characters except the ordinary space-separator category, so
    // tabs, line breaks and line/paragraph separators are rejected, while single inner spaces such
    // as "My Thing" pass.
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("[\\p{Z}\\p{C}&&\\P{Zs}]");
    private static final Pattern ILLEGAL_SYMBOLS_PATTERN = Pattern.compile("[:\\*\"/]");
    private static final Pattern ILLEGAL_SYMBOLS_PATTERN_WITHOUT_COLON = Pattern.compile("[\\*\"/]");

    // Shared bound for every recursive dependency walk; also caps the depth requested for outgoing
    // networks.
    private static final int MAX_NETWORK_DEPTH = 20;

    private static final int MAXIMUM_ENTITY_NAME_LENGTH = 255;

    private static final Logger logger = LoggerFactory.getLogger(EntityUtilities.class);

    private EntityUtilities()
    {

    }

    /**
     * <p>
     * Validates an Entity Name and throws an InvalidRequestException if it is illegal.
     * </p>
     * @param entityName The Entity Name to Validate
     * @param entityType The type of the entity; Users and Groups may contain ':'
     * @throws InvalidRequestException
     */

    public static void validateEntityName(String entityName, BrilabexRelationshipTypes entityType) throws InvalidRequestException
    {
        validateEntityName(entityName, true, entityType);
    }

    /**
     * <p>
     * Validates an Entity Name and throws an InvalidRequestException if it is illegal.
     * </p>
     * @param entityName The Entity Name to Validate
     * @throws InvalidRequestException
     */
    @BrilabexExtensionApiMethod ( since = { 6, 6 } )
    public static void validateEntityName(String entityName) throws InvalidRequestException
    {
        validateEntityName(entityName, true, BrilabexRelationshipTypes.Unknown);
    }

    private static void validateEntityName(String entityName, boolean checkLength, BrilabexRelationshipTypes entityType) throws InvalidRequestException
    {

        String safeEntityName = ESAPIUtilities.getEncoder().encodeForHTML(entityName);

        // Detect Null or Empty Provided Name
        if (StringUtilities.isNullOrEmpty(entityName))
        {
            throw new InvalidRequestException("An Entity Name Must Be Provided", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Detect illegal use of reserved "me" keyword, which is an alias of the currently logged in user
        else if (entityName.equalsIgnoreCase(EntityUtilities.ME_KEYWORD))
        {
            throw new InvalidRequestException("Invalid Entity Name: (" + EntityUtilities.ME_KEYWORD + ") Is A Reserved Name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        else if (checkLength && entityName.length() > MAXIMUM_ENTITY_NAME_LENGTH)
        {
            throw new InvalidRequestException("Invalid Entity Name length " + entityName.length() + " exceeds the maximum allowable length of " + MAXIMUM_ENTITY_NAME_LENGTH, RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // Detect leading or trailing spaces
        if (!entityName.equals(entityName.trim()))
        {
            throw new InvalidRequestException("Leading or trailing whitespace is not permitted", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        Matcher matches = WHITESPACE_PATTERN.matcher(entityName);
        if(matches.find()) {
            throw new InvalidRequestException("Whitespace is not permitted in entity names", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        
        // Only User and Group names may contain ':'. All other types also reject it along with
        // '*', '"' and '/'.
        if(BrilabexRelationshipTypes.User.equals(entityType) || BrilabexRelationshipTypes.Group.equals(entityType)) {
            matches = ILLEGAL_SYMBOLS_PATTERN_WITHOUT_COLON.matcher(entityName);
        } else { 
            matches = ILLEGAL_SYMBOLS_PATTERN.matcher(entityName);
        }    
        
	if (matches.find()) 
        {
            // Only the first offending character is reported.
            throw new InvalidRequestException("Invalid Entity Name: [" + safeEntityName + "] - '" + entityName.substring(matches.start(), matches.end()) + "' is not permitted", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }
        // Detect consecutive spaces
        else
        {
            // Single spaces pass the whitespace pattern, so runs of two or more are rejected here.
            if (entityName.contains("  "))
            {
                throw new InvalidRequestException("Invalid Object Name: [" + safeEntityName + "] - successive spaces are not permitted", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            }

            // Detect invalid beginning characters
            else if (entityName.startsWith("+"))
            {
                throw new InvalidRequestException(String.format(
                        "Invalid Entity Name: [%s] - '%s' is not permitted as the first character",
                        safeEntityName,
                        entityName.substring(0, 1)),
                        RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            }
        }
    }

    public static void validateAlertName(String entityName) throws InvalidRequestException {
    	validateEntityName(entityName, false, BrilabexRelationshipTypes.Unknown);
    }
    
    /**
     * Add a {@link ConfigurationChange} to a given {@link RootEntity}.
     * 
     * @param entity
     * @param change
     * @throws Exception
     */
    public static void addConfigurationChange(RootEntity entity, ConfigurationChange change) throws Exception
    {
        // Reads the stored collection for this entity ID, appends the change, and writes the whole
        // collection back under the same ID.
        ConfigurationChangeCollection changes = PlatformSubsystem.getModelProvider().getRootEntityModelProvider(entity.getEntityType()).getConfigurationChanges(entity.getID());
        
        changes.add(change);
     
        PlatformSubsystem.getModelProvider().getRootEntityModelProvider(entity.getEntityType()).setConfigurationChanges(entity.getID(), changes);
    }
    
    public static InfoTable getConfigurationChangeHistory(RootEntity entity) throws Exception
    {
        InfoTable configurationChanges = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.ConfigurationChange);
        
        ConfigurationChangeCollection changes = PlatformSubsystem.getModelProvider().getRootEntityModelProvider(entity.getEntityType()).getConfigurationChanges(entity.getID());
        
        for(ConfigurationChange change : changes) 
        {
            ValueCollection values = change.toValueCollection();
            configurationChanges.addRow(values);
        }
        SortCollection sorts = new SortCollection();

        // Rows are ordered by their timestamp column before being returned.
        sorts.addSort(new GenericSorter("timestamp", false));
        
        configurationChanges.sortRows(sorts);
    	return configurationChanges;
    }
    
    /**
     * returns an entity's outgoing dependencies
     */
    public static EntityReferenceTypeMap getOutgoingDependencies(RootEntity entity)
    {
        return getOutgoingDependenciesForEntity(new EntityReference(entity));
    }

    /**
     * returns an entity's incoming dependencies
     */
    public static EntityReferenceTypeMap getIncomingDependencies(RootEntity entity)
    {
        return getIncomingDependenciesForEntity(new EntityReference(entity));
    }
    
    public static boolean hasOutgoingDependencies(RootEntity entity)
    {
        return hasOutgoingDependenciesForEntity(new EntityReference(entity));
    }

    public static boolean hasIncomingDependencies(RootEntity entity)
    {
        return hasIncomingDependenciesForEntity(new EntityReference(entity));
    }

    /**
     * returns the incoming dependencies for the given entity reference
     */
    public static EntityReferenceTypeMap getIncomingDependenciesForEntity(EntityReference entityReference)
    {
        return  BrilaBexEntityManager.getInstance().getDependencyRelationships().getEntityReferenceTypeMap(entityReference);
    }
    
    public static boolean hasIncomingDependenciesForEntity(EntityReference entityReference)
    {
        // True when the dependency registry holds at least one incoming reference for this entity.
        return CollectionUtilities.isNonEmpty( getIncomingDependenciesForEntity(entityReference) );
    }

    /**
     * returns the outgoing dependencies for the given entity reference
     */
    public static EntityReferenceTypeMap getOutgoingDependenciesForEntity(EntityReference entityReference)
    {
        return entityReference.getReferenceDirect().getDependencies();
    }

    public static boolean hasOutgoingDependenciesForEntity(EntityReference entityReference)
    {
        return CollectionUtilities.isNonEmpty( getOutgoingDependenciesForEntity(entityReference) );
    }

    /**
     * returns an infotable containing entity specs for each of the outgoing dependencies
     * @throws Exception
     */
    public static InfoTable getOutgoingDependenciesAsInfoTable(RootEntity entity, int maxItems) throws Exception
    {
        EntityReferenceTypeMap dependencies = getOutgoingDependencies(entity);
        
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYDESCRIPTOR);
        int nItems = 0;
        for (EntityReference dependency : dependencies.getEntityCollection())
        {
        	EntityDescriptor entityDescriptor = new EntityDescriptor(dependency);
        	
        	it.addRow(entityDescriptor.toValueCollection());
        	// The limit is checked after the row is added, so a non-empty dependency set always
        	// yields at least one row. maxItems 0 with three dependencies gives one row.
        	if (++nItems >= maxItems)
        		break;
        }
        return it;    	
    }

    /**
     * returns an infotable containing entity specs for each of the incoming dependencies
     * @throws Exception
     */
    public static InfoTable getIncomingDependenciesAsInfoTable(RootEntity entity, int maxItems) throws Exception
    {
        EntityReferenceTypeMap dependencies = getIncomingDependencies(entity);
        
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYDESCRIPTOR);
        int nItems = 0;
        for (EntityReference dependency : dependencies.getEntityCollection())
        {
        	EntityDescriptor entityDescriptor = new EntityDescriptor(dependency);
        	
        	it.addRow(entityDescriptor.toValueCollection());
        	if (++nItems >= maxItems)
        		break;
        }
        return it;    	
    }

    /**
     * returns an entity reference map containing the entire nested set of incoming dependencies 
     * beneath a given entity
     */
    public static EntityReferenceTypeMap getAllIncomingDependencies(RootEntity entity)
    {
        EntityReferenceTypeMap allDependencies = new EntityReferenceTypeMap();

        EntityReferenceTypeMap dependencies = getIncomingDependencies(entity);
        
        for (EntityReference dependency : dependencies.getEntityCollection())
        {
        	allDependencies.addMember(dependency);
        	EntityUtilities.loadIncomingDependencies(allDependencies, dependency, 0);
        }
        return allDependencies;    	
    }

    /**
     * loads entity references for an entity's incoming dependencies to the given collection
     * the max depth is used to control recursion into deep dependency chains
     */
    public static void loadIncomingDependencies(EntityReferenceTypeMap dependencies, EntityReference dependentChild, int level)
    {
        for (EntityReference dependency : getIncomingDependenciesForEntity(dependentChild).getEntityCollection())
        {
        	dependencies.addMember(dependency);
        	
        	// Recursion continues while level is at most MAX_NETWORK_DEPTH. Each recursive call
        	// receives level + 1, and every sibling in this loop is walked from the same level.
        	// Every dependency is added whatever its depth.
        	if (level <= MAX_NETWORK_DEPTH)
        	{
        		EntityUtilities.loadIncomingDependencies(dependencies, dependency, level + 1);
        	}
        }
    }
        
    /**
     * returns an entity reference map containing the entire nested set of outgoing dependencies 
     * beneath a given entity
     */
    public static EntityReferenceTypeMap getAllOutgoingDependencies(RootEntity entity)
    {
        EntityReferenceTypeMap allDependencies = new EntityReferenceTypeMap();

        EntityReferenceTypeMap dependencies = getOutgoingDependencies(entity);
        
        for (EntityReference dependency : dependencies.getEntityCollection())
        {
        	allDependencies.addMember(dependency);
        	EntityUtilities.loadOutgoingDependencies(allDependencies, dependency, 0);
        }
        return allDependencies;    	
    }

    /**
     * loads entity references for an entity's outgoing dependencies to the given collection
     * the max depth is used to control recursion into deep dependency chains
     */
    public static void loadOutgoingDependencies(EntityReferenceTypeMap dependencies, EntityReference dependentChild, int level)
    {
        for (EntityReference dependency : getOutgoingDependenciesForEntity(dependentChild).getEntityCollection())
        {
        	dependencies.addMember(dependency);
        	
        	// Same depth rule as loadIncomingDependencies, applied to outgoing dependencies.
        	if (level <= MAX_NETWORK_DEPTH)
        	{
        		EntityUtilities.loadOutgoingDependencies(dependencies, dependency, level + 1);
        	}
        }
    }
        
    /**
     * returns an infotable that represents an entity's outgoing dependencies as a nested tree structure
     * the depth is capped at MAX_NETWORK_DEPTH and limits the number of layers processed
     * @param entity
     * @param maxItems
     * @param depth
     * @return
     * @throws Exception
     */
    public static InfoTable getOutgoingDependencyNetworkAsInfoTable(RootEntity entity, int maxItems, int depth) throws Exception
    {
    	// Caps the requested depth at MAX_NETWORK_DEPTH. Each recursive call passes depth-1, so
    	// depth 3 gives at most three nested layers, and depth 0 or less returns an empty table.
    	depth = Math.min(MAX_NETWORK_DEPTH, depth);
    	
    	// initialize the infotable to the common entity network infotable datashape format
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYNETWORK);

        // get the outgoing dependencies for the entity to load into the infotable
        EntityReferenceTypeMap immediateDependencies = getOutgoingDependencies(entity);

        // if there's no depth left or no immediate dependencies then just return the empty infotable
        // otherwise begin processing the dependency layers in this entity's branches
        if (depth <=0 || immediateDependencies.isEmpty())
            return it;
        else
        {
        	Iterator<EntityReference> immediateDependencyIterator = immediateDependencies.getEntityCollection().iterator();
        	int itemsIteratedOver=0;
        	// hasNext is checked before the counter, so the counter only grows for real elements.
        	// maxItems 2 gives two rows, and maxItems 0 or less gives none.
        	while( immediateDependencyIterator.hasNext() && itemsIteratedOver++ < maxItems)
			{
				EntityReference dependency = immediateDependencyIterator.next();
				
				ValueCollection values = new EntityDescriptor(dependency).toValueCollection();

				// generate the children and add them to the values map
                values.put("children", new InfoTablePrimitive(EntityUtilities.getOutgoingDependencyNetworkAsInfoTable(dependency.getReferenceDirect(), maxItems, depth-1)));

                it.addRow(values);
			}
        }		
        
        SortCollection sorts = new SortCollection();
        // Rows are sorted by type, then by name.
        sorts.addSort(new GenericSorter("type", true));
        sorts.addSort(new GenericSorter("name", true, false));
        
        it.sortRows(sorts);
    	return it;    	    	    	
    }

    /**
     * returns an infotable that represents an entity's incoming dependencies as a nested tree structure
     * a maximum depth is used to avoid unbounded recursion into the dependency network
     * @return InfoTable of EntityNetwork
     */
    public static InfoTable getIncomingDependencyNetworkAsInfoTable(RootEntity entity, int maxItems, int maxDepth) throws Exception
    {
        EntityReferenceTypeMap dependencies = getIncomingDependencies(entity);
        
        // initialize the infotable to the common entity network infotable datashape format
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYNETWORK);
        
        // load the immediate dependents and iterate through each branch to add infotable rows to represent nested layers of dependents
        int nItems = 0;
        for (EntityReference dependency : dependencies.getEntityCollection())
        {
            // since the iteration count has not been hit yet, create an infotable row with this immediateDependency
        	// and work on the dependent children into a set of nested infotables and add these children to the row
        	EntityDescriptor entityDescriptor = new EntityDescriptor(dependency);
        	ValueCollection values = entityDescriptor.toValueCollection();

            // generate the children and add them to the values map
            values.put("children", new InfoTablePrimitive(EntityUtilities.loadIncomingDependenciesAsInfoTable(dependency, 0, maxItems, maxDepth)));

            it.addRow(values);

            // As in the other lists, at least one row is added before the maxItems limit takes
            // effect.
            if (++nItems >= maxItems)
                break;
        }
        
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("type", true));
        sorts.addSort(new GenericSorter("name", true, false));
        
        it.sortRows(sorts);
    	return it;    	    
    }

    /**
     * Builds an entity network format infotable of the incoming dependencies of a given entity.
     * This recursively calls into itself to store incoming dependencies of a given entity in a wrapped network format
     * 
     * @param dependentChild
     * @param level
     * @param maxItems
     * @param maxDepth
     */
    public static InfoTable loadIncomingDependenciesAsInfoTable(EntityReference dependentChild, int level, int maxItems, int maxDepth) throws Exception
    {
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYNETWORK);

        int nItems = 0;
        // iterate through dependency infotable and create the rows representing direct dependents
        for (EntityReference dependency : getIncomingDependenciesForEntity(dependentChild).getEntityCollection())
        {
            // since the iteration count has not been hit yet, create an infotable row with this immediateDependency
        	// and work on the dependent children into a set of nested infotables and add these children to the row
        	EntityDescriptor entityDescriptor = new EntityDescriptor(dependency);
        	ValueCollection values = entityDescriptor.toValueCollection();

            // if the level is not beyond the max then add the children of this dependent to its values map   
        	if (level <= MAX_NETWORK_DEPTH && level <= maxDepth)
        	{
        		InfoTable childrenTable = loadIncomingDependenciesAsInfoTable(dependency, level + 1, maxItems, maxDepth);
        		values.put("children", new InfoTablePrimitive(childrenTable));
        	}
            else
        	{
                InfoTable childrenTable = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_ENTITYNETWORK);
            	values.put("children", new InfoTablePrimitive(childrenTable));
        	}

    		it.addRow(values);

            if (++nItems >= maxItems)
                break;
        }
        
        SortCollection sorts = new SortCollection();
        sorts.addSort(new GenericSorter("type", true));
        sorts.addSort(new GenericSorter("name", true, false));
        
        it.sortRows(sorts);
    	return it;    	        
    }
    
    public static boolean isVisible(String entityName,RelationshipTypes.BrilabexRelationshipTypes entityType)
    {
        RootEntity currentEntity = EntityUtilities.findEntity(entityName, entityType);
        // Also false when there is no manager for the type, since findEntity returns null then.
        if(currentEntity==null)
            return false;

        return currentEntity.isVisible(); 
    }
    
    /**
     * Returns true or false depending on whether or not the entity exists and is visible
     * @param name Required. The name of the entity.
     * @param entityType Required. The type of entity to find
     * @return boolean
     */
    @BrilabexExtensionApiMethod ( since = {6, 6} )
    public static boolean exists(String name, RelationshipTypes.BrilabexRelationshipTypes entityType)
    {
        // Reports visibility, so an entity that exists but is not visible gives false.
        return EntityUtilities.isVisible(name, entityType);
    }

    /**
     * Finds and returns an Entity by name and type.
     * Returns null if there is no entity manager for the given type.
     * 
     * @param name Required. The Name of the Entity to find
     * @param entityType Required. The Type of Entity to Find
     * @return the entity
     */
    @BrilabexExtensionApiMethod ( since = {6, 6} )
    public static RootEntity findEntity(String name, RelationshipTypes.BrilabexRelationshipTypes entityType) 
    {
        // Returns null both when no manager exists and when the manager returns no entity.
        BaseManager entityManager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(entityType);
        if( entityManager != null )
        {
            return entityManager.getEntity(name);
        }
        return null;
    }

    @BrilabexExtensionApiMethod ( since = { 6, 6 } )
    public static RootEntity findEntityDirect(String name, RelationshipTypes.BrilabexRelationshipTypes entityType) 
    {
        // Same lookup as findEntity but through getEntityDirect.
        BaseManager entityManager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(entityType);
        if( entityManager != null )
        {
            return entityManager.getEntityDirect(name);
        }
        return null;
    }

    static void transferEntityContent(RootEntity from, RootEntity to)
    {
        // Copies the ID and owner as well as content, so 'to' takes over the identity of 'from'.
        to.setName(from.getName());
        to.setDescription(from.getDescription());
        to.setTags(from.getTags());
        to.setID(from.getID());
        to.setOwner(from.getOwner());
        to.setAspects(from.getAspects());
        to.setLastModifiedDate(from.getLastModifiedDate());
        to.setDocumentationContent(from.getDocumentationContent());
        to.setConfigurationData(from.getConfigurationData());
        to.setDesignTimePermissions(from.getDesignTimePermissions());
        to.setRunTimePermissions(from.getRunTimePermissions());
        to.setVisibilityPermissions(from.getVisibilityPermissions());
        to.setImportedAvatar(from.getImportedAvatar());
        to.setHomeMashup(from.getHomeMashup());
        to.setProjectName(from.getProjectName());
    }
    
    @BrilabexExtensionApiMethod ( since = { 7, 2 } )
    public void operateOnEntities(BrilabexRelationshipTypes entityType, Predicate<RootEntity> filter, Consumer<RootEntity> operation)
    {
        // The caller's filter runs first; visibility is tested only for entities it accepts. A
        // null filter throws here.
        operateOnEntitiesDirect(entityType, filter.and(x -> x.isVisible()), operation);
    }

    @BrilabexExtensionApiMethod ( since = { 7, 2 } )
    public void operateOnEntitiesDirect(BrilabexRelationshipTypes entityType, Predicate<RootEntity> filter, Consumer<RootEntity> operation)
    {
        // Does nothing when no manager exists for the type.
        BaseManager entityManager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(entityType);
        if( entityManager != null )
        {
            entityManager.operateOnEntities(filter, operation);
        }
    }

    public static void walkHierarchy(EntityReference rootReference, IEntityNodeVisitor visitor) throws Exception
    {
        BrilabexRelationshipTypes type = rootReference.getType();

        // Only Things, ThingTemplates and ThingShapes can be walked; any other type throws before
        // the visitor is called.
        if (type == BrilabexRelationshipTypes.Thing ||
            type == BrilabexRelationshipTypes.ThingTemplate ||
            type == BrilabexRelationshipTypes.ThingShape)
        {
            // preVisitEntity runs before the entity is resolved. Terminate, or a missing entity,
            // ends the walk without error.
            VisitResult walkCode = visitor.preVisitEntity(rootReference);

            IHierarchicalEntity entity = (IHierarchicalEntity)rootReference.getReferenceDirect();

            if (walkCode != VisitResult.Terminate && entity != null)
            {
                // SkipEntity and SkipLeafEntities from the pre-visit become the two skip flags of
                // the hierarchy walk.
                entity.walkHierarchy(visitor, walkCode == VisitResult.SkipEntity, walkCode == VisitResult.SkipLeafEntities);                        
            }
        }
        else
        {
            throw new Exception("Invalid root entity");
        }
    }

    public static Set<String> getAncestors(RootEntity entity)
    {
        // The root's own ID is added here too, because walkHierarchy calls preVisitEntity on the
        // root before walking. The linked set keeps visit order and drops duplicate IDs.
        final Set<String> ancestorIdSet = new LinkedHashSet<String>();

        try
        {
            //Using a visitor to get the root entity pre-processed to get the ancestor set.
            walkHierarchy(new EntityReference(entity), new IEntityNodeVisitor()
            {
                @Override
                public VisitResult visitEntityFailed(EntityReference entityReference, Exception exception) throws Exception
                {
                    //Continue even if an exception occurs
                    return VisitResult.Continue;
                }

                @Override
                public VisitResult visitEntity(IHierarchicalEntity entity) throws Exception
                {
                    return VisitResult.Continue;
                }

                @Override
                public VisitResult preVisitEntity(EntityReference entityReference)
                {
                    /**
                     * Add the ID of each entity reached in the hierarchy into the set.
                     * A SkipEntity result is returned for every entity.
                     */
                    RootEntity rootEntity = entityReference.getReferenceDirect();
                    if (rootEntity != null && rootEntity.getID() != null)
                    {
                        ancestorIdSet.add(rootEntity.getID());
                    }
                    return VisitResult.SkipEntity;
                }
            });
        }
        catch (Exception ex)
        {
            LogUtilities.logExceptionDetails(EntityUtilities.class, ex);
            logger.error("Encountered an exception while traversing entity: " + ex.getMessage(), ex);
        }

        logger.debug("Ancestors for Entity {} are {}", entity.getID(), ancestorIdSet);
        return ancestorIdSet;
    }

    // Identify all the entities in the server with the name *@serverName and
    // add them to the infotable in summary format. We get the entity names as
    // any WSE binding with a name that starts with "*" and ends with "@serverName".
    public static void populateInfoTableForServerName(String serverName, InfoTable infoTable, ThingManager entityManager) throws Exception
    {
        // With serverName "S1", bound names like "*dev@S1" match and "dev@S1" does not.
        String suffix = "@" + serverName;

        WSCommunicationsSubsystem MessaginSubsystem = WSCommunicationsSubsystem.getSubsystemInstance();
        EndpointBindingRegistry endpointBindings = MessaginSubsystem.getServerModule().getEndpointBindingRegistry();

        for (String binding : endpointBindings.getBoundNames())
        {
            if (binding.charAt(0) == '*' && binding.endsWith(suffix))
            {
                Thing entity = entityManager.getEntityDirect(binding);
                ValueCollection entitySummary = summarizeThing(entity);

                // Bindings with no matching Thing give a null summary and add no row.
                if (entitySummary != null)
                {
                    infoTable.addRow(entitySummary);
                }
            }
        }
    }

    public static ValueCollection summarizeThing(Thing entity) throws Exception
    {
        final String IS_REPORTING = "isReporting";

        ValueCollection result = null;

        // A null Thing gives a null result rather than an empty collection.
        if (entity != null)
        {
            result = new ValueCollection();
            result.put("name", new StringPrimitive(entity.getName()));
            result.put("description", new StringPrimitive(entity.getDescription()));
            result.put("identifier", new StringPrimitive(entity.getIdentifier()));
            result.put("tags", new TagCollectionPrimitive(entity.getTags()));
            result.put("thingTemplate", new StringPrimitive(entity.getThingTemplateName()));
            // Connection columns are set only for connected devices and are absent from other
            // rows.
            if (entity instanceof IConnectedDevice)
            {
                result.put("lastConnection", new DatetimePrimitive(((IConnectedDevice) entity).getLastConnectionTime()));
                result.put("isConnected", new BooleanPrimitive(((IConnectedDevice) entity).isConnected()));
            }
            // isReporting is set only when the Thing defines that property.
            Property isReportingProperty = entity.getProperty(IS_REPORTING);
            if ( isReportingProperty == null )
            {
                logger.debug("No " + IS_REPORTING + " property defined on Thing");
            }
            else {
                result.put("isReporting", isReportingProperty.getValue());
            }
        }
        return result;
    }

    public static Map<String, List<Object>> compareAndUpdateTags(String name, JSONArray newTagsPrimitive, String namespace, List<Object> currentTagsList) throws Exception
    {
        String currentTagVocabulary = "";
        String currentTagVocabularyTerm = "";
        String newTagVocabulary = "";
        String newTagVocabularyTerm = "";

        List<Object> newTagsList = (newTagsPrimitive != null) ? newTagsPrimitive.toList(): new ArrayList<Object>();

        // If either list is empty nothing is cancelled. A null newTagsPrimitive therefore gives
        // nothing to add and every current tag to remove.
        if(currentTagsList.size() > 0 && newTagsList.size() > 0)
        {
            // A tag found in both lists cancels out of both. Each current tag removes at most one
            // new tag because of the break, so current [A, B] and new [B, C] give tagsTobeAdded
            // [C] and tagsTobeRemoved [A].
            ListIterator<Object> removeTagsIter = currentTagsList.listIterator();
            while(removeTagsIter.hasNext())
            {
                // Each element is cast to a map and must hold both "vocabulary" and
                // "vocabularyTerm". The same holds for the new tags below.
                HashMap <String, String> removeTagValues = (HashMap<String, String>) removeTagsIter.next();
                currentTagVocabulary = removeTagValues.get("vocabulary").toString();
                currentTagVocabularyTerm = removeTagValues.get("vocabularyTerm").toString();

                ListIterator<Object> addTagsIter = newTagsList.listIterator();
                while(addTagsIter.hasNext())
                {
                    HashMap <String, String> addTagValues = (HashMap<String, String>) addTagsIter.next();
                    newTagVocabulary = addTagValues.get("vocabulary").toString();
                    newTagVocabularyTerm = addTagValues.get("vocabularyTerm").toString();

                    if(currentTagVocabulary.equals(newTagVocabulary) && currentTagVocabularyTerm.equals(newTagVocabularyTerm))
                    {
                        //A tag present in both lists is neither added nor removed,
                        //so it is dropped from both.
                        removeTagsIter.remove();
                        addTagsIter.remove();

                        //We found a match in the loop, and hence it is safe to remove the current tag from the list and continue
                        //with the new list.
                        break;
                    }
                }
            }
        }

        Map<String, List<Object>> mapOfTagDifference = new HashMap<String, List<Object>>();
        mapOfTagDifference.put("tagsTobeAdded", newTagsList);
        // The caller's currentTagsList is modified in place and returned, so it must be a mutable
        // list and is changed after the call.
        mapOfTagDifference.put("tagsTobeRemoved", currentTagsList);
        return mapOfTagDifference;
    }
}
