/*
 * Base for the graph-database persistence factories. It holds one process-wide database reference,
 * creates and deletes nodes, and converts owner and permission data between entities and JSON
 * strings kept as node properties. Subclasses override fromStorage and toStorage and call these
 * helpers. Each permission kind has a reader that falls back to an empty collection when the
 * property is missing or unparsable, and a writer that serialises the entity's current collection.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.common.PersistableNamedObject;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceDesignTimeSecurable;
import com.brilabex.security.permissions.IInstanceRunTimeSecurable;
import com.brilabex.security.permissions.IInstanceSecurable;
import com.brilabex.security.permissions.IInstanceVisibilitySecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.ISecurable;
import com.brilabex.security.permissions.IVisibilitySecurable;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.json.JSONObject;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.slf4j.Logger;

public class BasePersistenceFactory<T> {
    /**
     * Shared by every factory instance and subclass; it is set by the first constructor call and
     * never reset here.
     */
    private static GraphDatabaseService neo = null;
    private static Logger _logger =  LogUtilities.getInstance().getApplicationLogger(BasePersistenceFactory.class);

    public BasePersistenceFactory() {
        // The first factory constructed fetches the service from GraphDatabaseServiceManager;
        // later instances reuse the stored reference.
        if (neo == null) {
            neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
        }
    }

    public GraphDatabaseService getDatabaseReference() {
        return neo;
    }

    /**
     * Default that does nothing; subclasses that support deletion override it.
     */
    public void deleteFromStorage(T entity) throws Exception {
    }

    /**
     * Default read that yields null for factories that do not override it.
     */
    public T fromStorage(String id) throws Exception {
        return null;
    }

    /**
     * Default write that yields null for factories that do not override it.
     */
    public String toStorage(T entity) throws Exception {
        return null;
    }

    /**
     * Creates an empty node, stamps its type code, and writes the node's numeric database ID back
     * onto the entity as a string; for example, node 42 gives the entity ID "42". Callers return
     * entity.getID() afterwards, so they report this new ID.
     */
    protected Node createEntityNode(PersistableNamedObject entity, RelationshipTypes.BrilabexRelationshipTypes relType) throws Exception {
        Node node = neo.createNode();
        writeTypeToNeo(node, relType);
        entity.setID(Long.toString(node.getId()));
        return node;
    }

    /**
     * Ignores a null node, so a lookup result can be passed straight in.
     */
    protected void deleteNode(Node node) {
        if (node != null) {
            node.delete();
        }
    }

    /**
     * The type is stored under "type" as the enum's integer code, so reading stored types depends
     * on code() values staying stable.
     */
    public static void writeTypeToNeo(Node node, RelationshipTypes.BrilabexRelationshipTypes type){
        node.setProperty("type", new Integer(type.code()));
    }

    public void writeOwnerToNeo(Node node, ISecurable entity) throws Exception {
        /* Ensure that given entity has owner field set. This must be new entity. Assign owner based on
         * supplied security context. As last resort just use super user context */
        if ((entity.getOwner() == null) || (StringUtilities.isNullOrEmpty(entity.getOwner().getName()))
                || ((entity.getOwner().getType() == RelationshipTypes.BrilabexRelationshipTypes.Unknown))) {
            // The chosen principal is set on the entity as well as on the node, so the caller sees
            // the same owner that was stored.
            EntityReference principal = ThreadLocalContext.getSecurityContext();
            if (principal == null) {
                principal = SecurityContext.createSuperUserContext();
            }
            entity.setOwner(principal);
        }
        node.setProperty("owner", JSONUtilities.writeJSON(entity.getOwner().toJSON()));
    }

    /**
     * The "owner" property is read without a default, so it must exist. User is passed to
     * fromJSONWithDefault as the fallback reference type.
     */
    public void readOwnerFromNeo(Node node, ISecurable entity) throws Exception {
        entity.setOwner(
                EntityReference.fromJSONWithDefault(
                        JSONUtilities.readJSON((String) node.getProperty("owner")),
                        RelationshipTypes.BrilabexRelationshipTypes.User
                )
        );
    }

    /**
     * Any failure here is swallowed, whether a missing property, unreadable JSON or a fromJSON
     * error, so the entity always receives a collection, which is empty in the failure case. The
     * other permission readers follow the same pattern.
     */
    protected void readDesignTimePermissionsFromNeo(Node node, IDesignTimeSecurable entity) throws Exception {
        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
        /* Attempt to read securable from storage */
        try {
            JSONObject jsonPermissions = JSONUtilities.readJSON((String) node.getProperty("designTimePermissions"));
            permissions = DesignTimePermissionCollection.fromJSON(jsonPermissions);
        } catch (Exception eLoad) {
            /* Just leave with empty permissions */
        }
        entity.setDesignTimePermissions(permissions);
    }

    /**
     * Looks the node up by ID and delegates to the node-based writer.
     */
    private void writeDesignTimePermissions(String id, IDesignTimeSecurable entity)
            throws Exception {
        Node node = NodeUtilities.getNodeFromID(id);
        this.writeDesignTimePermissionsToNeo(node, entity);
    }

    protected void writeDesignTimePermissionsToNeo(Node node, IDesignTimeSecurable entity)
            throws Exception {
        // Calls toJSON on the entity's current collection, so the entity must hold a non-null
        // collection before it is written.
        node.setProperty("designTimePermissions", JSONUtilities.writeJSON(entity.getDesignTimePermissions().toJSON()));
    }

    protected void readVisibilityPermissionsFromNeo(Node node, IVisibilitySecurable entity) throws Exception {
        VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
        /* Attempt to read securable from storage */
        try {
            JSONObject jsonPermissions = JSONUtilities.readJSON((String) node.getProperty("visibilityPermissions"));
            permissions = VisibilityPermissionCollection.fromJSON(jsonPermissions);
        } catch (Exception eLoad) {
            /* Just leave with empty permissions */
        }
        entity.setVisibilityPermissions(permissions);
    }

    private void writeVisibilityPermissions(String id, IVisibilitySecurable entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(id);
        this.writeVisibilityPermissionsToNeo(node, entity);
    }

    protected void writeVisibilityPermissionsToNeo(Node node, IVisibilitySecurable entity) throws Exception {
        node.setProperty("visibilityPermissions", JSONUtilities.writeJSON(entity.getVisibilityPermissions().toJSON()));
    }

    /**
     * Reads the design-time, run-time and visibility permissions. Right after loading, every
     * Create design-time permission is deleted, so a loaded entity carries none whatever the node
     * held. A later write through writePermissionsToNeo therefore stores the reduced collection.
     */
    protected void readPermissionsFromNeo(Node node, RootEntity entity) throws Exception {
        this.readDesignTimePermissionsFromNeo(node, entity);
        entity.getDesignTimePermissions().deleteAllPermissions(PermissionTypes.Create);
        this.readRunTimePermissionsFromNeo(node, entity);
        this.readVisibilityPermissionsFromNeo(node, entity);
    }

    protected void writePermissionsToNeo(Node node, RootEntity entity) throws Exception {
        this.writeDesignTimePermissionsToNeo(node, entity);
        this.writeRunTimePermissionsToNeo(node, entity);
        this.writeVisibilityPermissionsToNeo(node, entity);
    }

    /**
     * Instance-level permissions live under separate "instance"-prefixed properties, so they are
     * read and written independently of the entity-level ones.
     */
    protected void readInstancePermissionsFromNeo(Node node, IInstanceSecurable entity) throws Exception {
        this.readInstanceDesignTimePermissionsFromNeo(node, entity);
        this.readInstanceRunTimePermissionsFromNeo(node, entity);
        this.readInstanceVisibilityPermissionsFromNeo(node, entity);
    }

    protected void writeInstancePermissionsToNeo(Node node, IInstanceSecurable entity) throws Exception {
        this.writeInstanceDesignTimePermissionsToNeo(node, entity);
        this.writeInstanceRunTimePermissionsToNeo(node, entity);
        this.writeInstanceVisibilityPermissionsToNeo(node, entity);
    }

    /**
     * Same fallback as the other readers: on any failure the entity keeps an empty run-time
     * collection.
     */
    protected void readRunTimePermissionsFromNeo(Node node, IRunTimeSecurable entity) throws Exception {
        RunTimePermissionCollection permissions = new RunTimePermissionCollection();
        /* Attempt to read securable from storage */
        try {
            JSONObject jsonPermissions = JSONUtilities.readJSON((String) node.getProperty("runTimePermissions"));
            permissions = RunTimePermissionCollection.fromJSON(jsonPermissions);
        } catch (Exception eLoad) {
            /* Just leave with empty permissions */
        }
        entity.setRunTimePermissions(permissions);
    }

    private void writeRunTimePermissions(String id, IRunTimeSecurable entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(id);
        this.writeRunTimePermissionsToNeo(node, entity);
    }

    protected void writeRunTimePermissionsToNeo(Node node, IRunTimeSecurable entity) throws Exception {
        node.setProperty("runTimePermissions", JSONUtilities.writeJSON(entity.getRunTimePermissions().toJSON()));
    }

    protected void readInstanceRunTimePermissionsFromNeo(Node node, IInstanceRunTimeSecurable entity) throws Exception {
        RunTimePermissionCollection permissions = new RunTimePermissionCollection();
        try {
            JSONObject jsonPermissions = JSONUtilities.readJSON((String) node.getProperty("instanceRunTimePermissions"));
            permissions = RunTimePermissionCollection.fromJSON(jsonPermissions);
        } catch (Exception eLoad) {
        }
        entity.setInstanceRunTimePermissions(permissions);
    }

    /**
     * Looks the node up by ID before writing, unlike the node-based writer below; both write the
     * same property.
     */
    protected void writeInstanceRunTimePermissions(String id, IInstanceRunTimeSecurable entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(id);
        node.setProperty("instanceRunTimePermissions", JSONUtilities.writeJSON(entity.getInstanceRunTimePermissions().toJSON()));
    }

    protected void writeInstanceRunTimePermissionsToNeo(Node node, IInstanceRunTimeSecurable entity)
            throws Exception {
        node.setProperty("instanceRunTimePermissions", JSONUtilities.writeJSON(entity.getInstanceRunTimePermissions().toJSON()));
    }

    /**
     * Falls back to an empty design-time collection when the instance property is absent or
     * unreadable.
     */
    private void readInstanceDesignTimePermissionsFromNeo(Node node, IInstanceDesignTimeSecurable entity)
            throws Exception {
        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
        /* Attempt to read securable from storage */
        try {
            JSONObject jsonPermissions = JSONUtilities.readJSON((String) node.getProperty("instanceDesignTimePermissions"));
            permissions = DesignTimePermissionCollection.fromJSON(jsonPermissions);
        } catch (Exception eLoad) {
            /* Just leave with empty permissions */
        }
        entity.setInstanceDesignTimePermissions(permissions);
    }

    private void writeInstanceDesignTimePermissions(String id, IInstanceDesignTimeSecurable entity)
            throws Exception {
        Node node = NodeUtilities.getNodeFromID(id);
        node.setProperty("instanceDesignTimePermissions", JSONUtilities.writeJSON(entity.getInstanceDesignTimePermissions().toJSON()));
    }

    private void writeInstanceDesignTimePermissionsToNeo(Node node, IInstanceDesignTimeSecurable entity)
            throws Exception {
        node.setProperty("instanceDesignTimePermissions", JSONUtilities.writeJSON(entity.getInstanceDesignTimePermissions().toJSON()));
    }

    private void readInstanceVisibilityPermissionsFromNeo(Node node, IInstanceVisibilitySecurable entity) throws Exception {
        VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
        /* Attempt to read securable from storage */
        try {
            JSONObject jsonPermissions = JSONUtilities.readJSON((String) node.getProperty("instanceVisibilityPermissions"));
            permissions = VisibilityPermissionCollection.fromJSON(jsonPermissions);
        } catch (Exception eLoad) {
            /* Just leave with empty permissions */
        }
        entity.setInstanceVisibilityPermissions(permissions);
    }

    private void writeInstanceVisibilityPermissions(String id, IInstanceVisibilitySecurable entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(id);
        node.setProperty("instanceVisibilityPermissions", JSONUtilities.writeJSON(entity.getInstanceVisibilityPermissions().toJSON()));
    }

    private void writeInstanceVisibilityPermissionsToNeo(Node node, IInstanceVisibilitySecurable entity) throws Exception {
        node.setProperty("instanceVisibilityPermissions", JSONUtilities.writeJSON(entity.getInstanceVisibilityPermissions().toJSON()));
    }

    /**
     * The ID is parsed as a long, so a non-numeric ID throws NumberFormatException. A null ID
     * returns false without touching the database.
     */
    public boolean entityExists(String id) {
        if (id != null) {
            return neo.getNodeById(Long.parseLong(id)) != null;
        }
        return false;
    }
}
