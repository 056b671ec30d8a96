package com.brilabex.system.subsystems.platform;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.notifications.SubscriberReference;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.queries.InfoTableFunctions;
import com.brilabex.resources.queries.Searcher;
import com.brilabex.store.IStoreCache;
import com.brilabex.store.subscription.ISubscriptionStore;
import com.brilabex.store.subscription.ISubscriptionStoreCache;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.things.bindings.PropertyBindingManager;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.LikeFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * A ghost entity is a user-created entity present in a manager's entity collection that a search
 * of that manager's type cannot find by name.
 */
public class GhostEntitiesUtilities {

    private static Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(GhostEntitiesUtilities.class);

    /**
     * Returns one EntityReference row per ghost entity.
     */
    public static InfoTable getGhostEntities() throws Exception {
        InfoTableFunctions itFunctions = new InfoTableFunctions();
        InfoTable result = itFunctions.CreateInfoTableFromDataShape("result", "EntityReference");

        Map<EntityReference, BaseManager> getGhostEntitiesByManager = getGhostEntitiesByManager();

        for (Map.Entry<EntityReference, BaseManager> entry : getGhostEntitiesByManager.entrySet()) {
            result.addRow(entry.getKey().toValueCollection());
        }

        return result;
    }

    /**
     * Deletion failures are logged rather than thrown.
     */
    public static void deleteGhostEntities() throws Exception {
        Map<EntityReference, BaseManager> ghostEntitiesToDelete = getGhostEntitiesByManager();

        iterateAndTryToDeleteGhostEntities(ghostEntitiesToDelete);
    }
    
    /*
    * Helper Methods
    * */
    
    private static Map<EntityReference, BaseManager> getGhostEntitiesByManager() throws Exception {
        // The list is copied so that reversing it leaves the managers' own ordering unchanged.
        ArrayList<BaseManager> managers = new ArrayList<BaseManager>(BrilaBexEntityManager.getInstance().getOrderedManagers());

        //We need to Reverse Managers List. We need to delete first thing, services, events.. etc and then NMs to avoid dependency errors
        Collections.reverse(managers);

        Map<EntityReference, BaseManager> ghostEntitiesByManager = new HashMap<EntityReference, BaseManager>();
        for (BaseManager manager : managers) {
            // One search per manager; each entity of that manager is then looked up in its result.
            InfoTable searchEntities = searchEntities(manager);
            Iterator<RootEntity> iterator = manager.getEntityCollection().values().iterator();
            while (iterator.hasNext()) {
                RootEntity rootEntity = iterator.next();
                //I'm going to skip all non-user created entities, to avoid some bad particular cases
                if (rootEntity.hasID() && !rootEntity.isSystemObject() && !rootEntity.isEditableSystemObject() && !rootEntity.isExtensionObject() && !rootEntity.isEditableExtensionObject()) {
                    // The name is escaped so its special characters are matched literally by the
                    // like filter.
                    LikeFilter nameFilter = new LikeFilter("name", StringUtilities.escapeEntitySpecialCharacters(rootEntity.getName()), false, true, true);
                    ValueCollection foundValues = searchEntities.find(nameFilter);

                    //Method find returns null if it does not find anything
                    if (foundValues == null || foundValues.size() == 0) {
                        ghostEntitiesByManager.put(new EntityReference(rootEntity), manager);
                    }
                }
            }
        }

        return ghostEntitiesByManager;
    }

    private static InfoTable searchEntities(BaseManager manager) throws Exception {
        JSONArray excludedTypeList = new JSONArray();
        JSONObject types = new JSONObject();
        JSONArray typeList = new JSONArray();
        // Restricts the search to this manager's entity type, with nothing excluded.
        typeList.put(manager.getEntityType().toString());
        types.put("items", typeList);
        types.put("excludedItems", excludedTypeList);

        Searcher searcher = new Searcher();

        //I'm using '*' as Query because we need to get all entities, because we need to compare it with each element from Map later.
        //We need to set a limit, otherwise we will not get all entities.
        return searcher.SpotlightSearch("*", null, types, null, null, null, null, null, null, Boolean.FALSE, Boolean.FALSE, null, Boolean.TRUE, manager.getEntityCollection().size() + 1.0D, 100000.0D, null);
    }

    
    /**
     * The loop ends because each pass either shrinks the map or stops it. With n ghosts there are
     * at most n passes that delete something, plus one that deletes nothing. Entities left
     * afterwards are logged as errors.
     */
    private static void iterateAndTryToDeleteGhostEntities(Map<EntityReference, BaseManager> ghostEntitiesToDelete) {
        LOGGER.debug("Storing Ghost Entities Map Size '{}' as initial value", ghostEntitiesToDelete.size());
        int previousMapSize = ghostEntitiesToDelete.size();
        boolean processDelete = true;

        // In each iteration we iterate all map an try to delete all elements from it. When we are trying to delete thing
        // A but it has dependency with thing B (Thing B is not yet deleted), we store thing A in the map and we wait
        // for another iteration to attempt to delete it. When we are in the last iteration, if we didn't delete any element
        // from the map, it means it's time to stop the main loop, because most likely we are in the case that there are
        // ghost entities that have dependencies with other ghost entities and we can't delete them.

        while (processDelete && previousMapSize != 0) {
            LOGGER.debug("Trying to delete Ghost Entities iterating the Map..");

            // Delete Operation
            deleteAllGhostEntities(ghostEntitiesToDelete);

            //Validate if we could delete anything in the last iteration
            if (previousMapSize == ghostEntitiesToDelete.size()) {
                LOGGER.debug(
                        "Actual Map size is equals to the initial size, it means we iterated the Map and we could not delete any entity." +
                        "It could be happened because another problem not related with thing's dependencies. " +
                        "We don't retry anymore, exit main loop");
                processDelete = false;
            } else {
                previousMapSize = ghostEntitiesToDelete.size();
                LOGGER.debug(
                        "We could delete a Thing from the Map, we re-try to delete other elements from Map. " +
                        "In case we deleted everything (Map size = 0,) we don't retry anymore, exit main loop");
            }
        }

        // If after trying to delete all ghost entities we couldn't delete some thing
        if (ghostEntitiesToDelete.size() != 0) {
            for (Map.Entry<EntityReference, BaseManager> entry : ghostEntitiesToDelete.entrySet()) {
                LOGGER.error("Could not delete ghost entity [" + entry.getKey().getName() + "] after making several attempts");
            }
        }
    }

    private static void deleteAllGhostEntities(Map<EntityReference, BaseManager> ghostEntitiesToDelete) {
        Iterator<Map.Entry<EntityReference, BaseManager>> it = ghostEntitiesToDelete.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<EntityReference, BaseManager> entry = it.next();

            try {
                LOGGER.debug("Trying to delete entity {} ", entry.getKey().getName());
                //We can throw an exception here, not only if the Java API has a Bug, but also if the thing we are trying to delete
                //has dependencies with other thing we didn't delete yet
                deleteGhostEntity(entry.getKey(), entry.getValue());
                LOGGER.debug("Everything went well, remove thing from the map to avoid a retry in the next iteration");
                // Removal goes through the iterator so that the map can change while it is being
                // iterated.
                it.remove();
            } catch (Exception ex) {
                // The entry stays in the map and is attempted again on the next pass, if there is
                // one.
                LOGGER.debug("Exception occurred, we will retry to delete the thing in the next iteration (Main Loop)");
            }
        }

    }


    private static void deleteGhostEntity(EntityReference entityReference, BaseManager manager) throws Exception {
        EntityReferenceTypeMap dependencies = EntityUtilities.getIncomingDependencies(entityReference.getReference());
        int dependencyCount = dependencies.getDependencyCount();
        // Any incoming dependency other than a self reference aborts this attempt and leaves the
        // entity for a later pass.
        if (dependencyCount > 1 || (dependencyCount == 1 && !dependencies.containsMember(entityReference))) {
            throw new Exception("Cannot Delete This Entity - It Is Referenced By " + dependencyCount + " Other Entities");
        }

        // Removal from the collection happens before relationships are removed. For things, local
        // property bindings and subscriptions held by the thing as subscriber are removed as well.
        manager.getEntityCollection().remove(entityReference.getName());

        BrilaBexEntityManager.getInstance().removeAllRelationships(entityReference, ContextType.NONE);
        if (entityReference.getType() == RelationshipTypes.BrilabexRelationshipTypes.Thing) {
            PropertyBindingManager.getInstance().removeLocalPropertyBindings(entityReference);
            ISubscriptionStore subscriptionStore = IStoreCache.getInstance(ISubscriptionStoreCache.class).getStore();
            SubscriberReference subscriberReference = new SubscriberReference(entityReference.getName(), RelationshipTypes.BrilabexRelationshipTypes.Thing, "", false);
            subscriptionStore.removeSubscriptions(subscriberReference, ContextType.NONE);
        }
    }
}
