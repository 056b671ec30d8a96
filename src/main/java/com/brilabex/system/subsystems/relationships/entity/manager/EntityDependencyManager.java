/*
 * Builds each entity's "uses" relationships from a dependency scan and stores them through the
 * base manager, which also derives the reverse "used by" view. A single, lazily created instance
 * scans every entity of every registered entity manager once, the first time uses or used-by data
 * is queried. A double-checked flag under a monitor keeps concurrent first queries from running
 * that scan twice. Later changes are applied per entity through the initialize and clear calls.
 * System objects are never scanned.
 */
package com.brilabex.system.subsystems.relationships.entity.manager;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.scan.EntityDependency;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.subsystems.relationships.entity.manager.data.EntityDependencyWrapper;
import com.brilabex.system.subsystems.relationships.entity.manager.data.IEntityRelationship;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class EntityDependencyManager extends EntityRelationshipManager {
    private static Logger logger = LogUtilities.getInstance().getApplicationLogger(EntityDependencyManager.class);
    private static volatile EntityDependencyManager instance;
    private static volatile AtomicBoolean initialized;
    private final Object MONITOR = new Object();

    private EntityDependencyManager() {
        initialized = new AtomicBoolean(false);
    }

    /**
     * Double-checked lazy creation: the volatile field lets the unsynchronized first check see a
     * fully built instance, and the class lock ensures only one instance is constructed.
     */
    public static EntityDependencyManager getInstance() {
        if (instance == null) {
            synchronized (EntityDependencyManager.class) {
                if (instance == null) {
                    instance = new EntityDependencyManager();
                }
            }
        }
        return instance;
    }

    @Override
    void initializeRelationships() {
        // The flag is checked once without the lock as a fast path, then again under MONITOR. A
        // thread that waited while another finished the scan therefore does not repeat it. The
        // flag is set only after every entity has been processed, so concurrent callers that reach
        // the lock wait until the full scan ends.
        if (!initialized.get()) {
            synchronized (MONITOR) {
                if (!initialized.get()) {
                    // initialize relationships for all entities
                    BrilaBexEntityManager manager = BrilaBexEntityManager.getInstance();
                    HashMap<String, BaseManager> entityManagers = manager.getEntityManagers();
                    entityManagers.entrySet().forEach(entityManager -> {
                        RootEntityCollection entities = entityManager.getValue().getEntityCollection();
                        entities.entrySet().forEach(entity -> {
                            // Failures for a single entity are logged inside the per-entity
                            // method, so one bad entity does not stop the scan of the rest.
                            initializeRelationshipsForEntity(entity.getValue());
                        });
                    });
                    initialized.set(true);
                }
            }
        }
    }

    @Override
    public void initializeRelationshipsForEntity(RootEntity entity) {
        // System objects get no relationships recorded, and any entries already stored for them
        // are left untouched.
        if (!entity.isSystemObject()) {
            try {
                EntityDependencyContext context = new EntityDependencyContext();
                // The scan fills the context with the entity's dependencies. These are converted
                // into USES relationships and handed to the base class, which replaces whatever
                // was stored for this entity.
                entity.scanDependencies(context);
                Set<IEntityRelationship> uses = processEntityDependencyContext(context);
                super.initializeRelationshipsForEntity(entity, uses);
            } catch (Exception e) {
                logger.error("Unable to initialize relationships for {}:{}", entity.getName(), entity.getEntityType(), e);
            }
        }
    }

    @Override
    public void clearRelationshipsForEntity(RootEntity entity) {
        clearRelationshipsForEntity(entity.getEntityReference());
    }

    @Override
    public Set<IEntityRelationship> getUses(EntityReference entity) {
        // Queries trigger the one-time full scan first, so the first lookup can be slow, while
        // later ones read the maps directly.
        initializeRelationships();
        return super.getUses(entity);
    }

    @Override
    public Set<IEntityRelationship> getUsedBy(EntityReference entity) {
        initializeRelationships();
        return super.getUsedBy(entity);
    }

    private Set<IEntityRelationship> processEntityDependencyContext(EntityDependencyContext context) {
        // A concurrent key set lets the stored set be read by other threads while relationships
        // are updated. Adding a wrapper equal to one already present leaves a single entry.
        Set<IEntityRelationship> uses = new ConcurrentHashMap<IEntityRelationship, Boolean>().keySet(Boolean.TRUE);
        Iterator<EntityDependency> entityDependencies = context.getEntityDependencyCollectionIterator();
        while (entityDependencies.hasNext()) {
            uses.add(new EntityDependencyWrapper(entityDependencies.next(), IEntityRelationship.Relationship.USES));
        }

        // Dangling, characteristic and editable system object dependencies are all recorded as
        // plain USES as well, merged into the same set as the regular dependencies.
        Iterator<EntityDependency> danglingEntityDependencies = context.getDanglingDependencyCollectionIterator();
        while (danglingEntityDependencies.hasNext()) {
            uses.add(new EntityDependencyWrapper(danglingEntityDependencies.next(), IEntityRelationship.Relationship.USES));
        }

        Iterator<EntityDependency> characteristicEntityDependencies = context.getCharacteristicEntityDependencyCollectionIterator();
        while (characteristicEntityDependencies.hasNext()) {
            EntityDependency dependency = characteristicEntityDependencies.next();
            uses.add(new EntityDependencyWrapper(dependency, IEntityRelationship.Relationship.USES));
        }

        Iterator<EntityDependency> editableSystemObjectEntityDependencies = context.getEditableSystemObjectEntityDependencyCollectionIterator();
        while (editableSystemObjectEntityDependencies.hasNext()) {
            EntityDependency dependency = editableSystemObjectEntityDependencies.next();
            uses.add(new EntityDependencyWrapper(dependency, IEntityRelationship.Relationship.USES));
        }
        return uses;
    }
}
