/*
 * Keeps a named network of parent-to-child connections between Things and answers tree queries
 * over it. The connection list is the stored data; two maps built from it index connections by
 * child name (to) and by parent name (from), and every add, delete or replace updates the list and
 * both maps together under the object's lock before persisting through the model provider when the
 * entity has an ID. Read services walk the from-map depth-first through getSubNetwork and
 * addSubNetwork, starting at a given Thing or, for an empty or null name, at connections keyed by
 * the empty string, and turn the result into info tables or name lists. Parent lookups use the
 * first connection in a child's to-map bucket, and visibility filtering drops connections to
 * invisible Things from listings, serialization and difference checks. The maps exist only after
 * initializeEntity or SetConnections has run; map-based methods called before then dereference
 * null.
 */
package com.brilabex.networks;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.ScriptFriendlyArrayList;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.connections.Connection;
import com.brilabex.connections.ConnectionCollection;
import com.brilabex.connections.ConnectionMap;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.entities.scan.EntityDependencyContext;
import com.brilabex.entities.scan.EntityDependencyHelper;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Instances can be created through the extension API; every service below addresses Things by
 * name, not by reference.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class Network extends ServiceProviderEntity
{
    // Logger
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Network.class);
    // Default depth when a caller gives no maxDepth, and the depth IsInSubNetwork searches to; it
    // also bounds recursion in addSubNetwork when the connections form a cycle.
    private static final int MAX_DEPTH = 256;

    // The only persisted state of the network; both maps are rebuilt from this list and must be
    // kept in step with it by every mutating method.
    @ModelProperty(key = "connections", dbtype = BaseTypes.STRING)
    private ConnectionCollection _connections = new ConnectionCollection();
    // Child name to the connections that end at that child; null until initializeConnectionMaps
    // runs, and set back to null by clearConnectionMaps.
    private ConnectionMap _toConnectionMap = null;
    // Parent name to the connections that start at that parent; getSubNetwork reads it for every
    // traversal, so it must be built before any query service is called.
    private ConnectionMap _fromConnectionMap = null;
    // When true, addConnectionToTable resolves each target and leaves out rows whose entity is not
    // visible.
    private boolean       _isFiltered      = true;

    /**
     * This method is run after a network is instantiated to initialize the connection maps
     */
    @Override
    public void initializeEntity(ContextType contextType) throws Exception
    {
        // The base entity is initialized first, then the maps are built from whatever connections
        // were loaded or deserialized into _connections.
        super.initializeEntity(contextType);
        initializeConnectionMaps();
    }

    /**
     * Creates the to and from connection maps
     */
    private void initializeConnectionMaps()
    {
        // Replaces both maps with fresh ones from the current list, discarding any incremental
        // changes; SetConnections calls it after swapping the list so the maps never point at the
        // old connections.
        _toConnectionMap = _connections.getToConnectionMap();
        _fromConnectionMap = _connections.getFromConnectionMap();
    }

    /**
     * Add the connections to the from and to connection maps
     */
    private void addInConnectionMaps(Connection connection)
    {
        // A child seen for the first time gets a new bucket; the same Connection object goes into
        // both maps, so a later removal by that object finds it in each.
        ConnectionCollection existingToConnections = _toConnectionMap.get(connection.getTo());
        if (existingToConnections == null)
        {
            existingToConnections = new ConnectionCollection();
            _toConnectionMap.put(connection.getTo(), existingToConnections);
        }
        existingToConnections.add(connection);

        // Same bucket-on-demand step for the parent side, keyed by the connection's from name.
        ConnectionCollection existingFromConnections = _fromConnectionMap.get(connection.getFrom());
        if (existingFromConnections == null)
        {
            existingFromConnections = new ConnectionCollection();
            _fromConnectionMap.put(connection.getFrom(), existingFromConnections);
        }
        existingFromConnections.add(connection);
    }

    /**
     * Remove the connections from the from and to maps
     */
    private void removeFromConnectionMaps(Connection connection)
    {
        // A missing bucket is ignored, so removing a connection that was never indexed does
        // nothing.
        ConnectionCollection existingToConnections = _toConnectionMap.get(connection.getTo());
        if (existingToConnections != null)
        {
            existingToConnections.remove(connection);
            // Empty buckets are dropped so that containsKey checks in AddConnection, GetParent,
            // IsParent and IsInNetwork stop reporting a name that no longer has connections.
            if (existingToConnections.isEmpty())
            {
                _toConnectionMap.remove(connection.getTo());
            }
        }
        ConnectionCollection existingFromConnections = _fromConnectionMap.get(connection.getFrom());
        if (existingFromConnections != null)
        {
            existingFromConnections.remove(connection);
            if (existingFromConnections.isEmpty())
            {
                // Same cleanup on the parent side, which keeps getSubNetwork from finding an empty
                // start bucket.
                _fromConnectionMap.remove(connection.getFrom());
            }
        }
    }

    /**
     * Validates a configuration
     */
    @Override
    public void validateConfiguration(ImportedEntityCollection importedEntities) throws Exception
    {
        // Runs the base checks first; any exception there aborts before the connections are
        // examined.
        super.validateConfiguration(importedEntities);

        ThingManager thingManager = ThingManager.getInstance();

        for (Connection connection : _connections)
        {
            // An empty from marks a top-level connection and has no entity to check; a missing
            // parent is accepted if it is among the imported Things and otherwise only logs a
            // warning, so import continues.
            if (StringUtilities.isNonEmpty(connection.getFrom()) && thingManager.getEntityDirect(connection.getFrom()) == null)
            {
                if (importedEntities.get(BrilabexRelationshipTypes.Things).get(connection.getFrom()) == null && _logger.isWarnEnabled())
                {
                    _logger.warn("Invalid Entity Referenced in Network {} : From {}", this.getName(), connection.getFrom());
                }
            }
            // Every target is checked, empty or not, again warning rather than failing.
            if (thingManager.getEntityDirect(connection.getTo()) == null)
            {
                if (importedEntities.get(BrilabexRelationshipTypes.Things).get(connection.getTo()) == null && _logger.isWarnEnabled())
                {
                    _logger.warn("Invalid Entity Referenced in Network {} : To {}", this.getName(), connection.getTo());
                }
            }
        }

        // Collects every child name so the next loop can require that each non-empty parent is
        // itself the target of some connection. Example: ("","A") plus ("A","B") passes; ("X","B")
        // alone fails because X is never a target.
        HashSet<String> tos = new HashSet<>();
        for (Connection connection : _connections)
        {
            tos.add(connection.getTo());
        }
        for (Connection connection : _connections)
        {
            if (StringUtilities.isNonEmpty(connection.getFrom()) && !tos.contains(connection.getFrom()))
            {
                // Unlike the missing-entity checks above, a parent that no connection reaches
                // stops validation with an exception.
                throw new Exception("Invalid Entity Referenced As Source in Network " + this.getName() + " : " + connection.getFrom());
            }
        }
    }

    /**
     * Validates a set of connections for correctnes
     */
    public void validateConnections(ConnectionCollection connections) throws Exception
    {
        // Stricter than validateConfiguration: a parent or child missing from the ThingManager
        // throws at once, and no import set is consulted. SetConnections runs it before replacing
        // anything.
        ThingManager thingManager = ThingManager.getInstance();

        for (Connection connection : connections)
        {
            if (StringUtilities.isNonEmpty(connection.getFrom()) && thingManager.getEntityDirect(connection.getFrom()) == null)
            {
                throw new Exception("Invalid Entity Referenced in Network " + this.getName() + " : From " + connection.getFrom());
            }
            if (thingManager.getEntityDirect(connection.getTo()) == null)
            {
                throw new Exception("Invalid Entity Referenced in Network " + this.getName() + " : To " + connection.getTo());
            }
        }
        // Same reachability rule as validateConfiguration: each non-empty parent must appear as
        // some connection's target within the given set.
        HashSet<String> tos = new HashSet<>();
        for (Connection connection : connections)
        {
            tos.add(connection.getTo());
        }
        for (Connection connection : connections)
        {
            if (StringUtilities.isNonEmpty(connection.getFrom()) && !tos.contains(connection.getFrom()))
            {
                throw new Exception("Invalid Entity Referenced As Source in Network " + this.getName() + " : " + connection.getFrom());
            }
        }
    }

    // Returns the live map, or null if the maps have not been built or were cleared.
    public ConnectionMap getFromConnectionMap()
    {
        return _fromConnectionMap;
    }

    // Returns the live map, or null under the same conditions as the from-map.
    public ConnectionMap getToConnectionMap()
    {
        return _toConnectionMap;
    }

    // Returns the live list with no visibility filtering; changing it directly leaves the maps and
    // the stored copy unchanged.
    public ConnectionCollection getAllConnections()
    {
        return this._connections;
    }

    // Complement of getConnections: the connections dropped by the visibility filter, found by
    // testing each stored connection for membership in the filtered result.
    public ConnectionCollection getNotVisibleConnections() {
        ConnectionCollection visibleConnections = getConnections();
        return _connections.stream()
                .filter(conn -> !visibleConnections.contains(conn))
                .collect(Collectors.toCollection(ConnectionCollection::new));
    }

    // Visible view of the list. A connection is dropped when its target entity is not visible or
    // when its parent was already marked restricted; either way its target is marked, so
    // connections under a hidden Thing are dropped too. The marking follows list order: with A
    // hidden, ("","A"), ("A","B"), ("B","C") drops all three, but a connection from B listed
    // before ("A","B") is kept.
    public ConnectionCollection getConnections() {
        Set<String> restrictedThingNames = new HashSet<>();
        return _connections.stream()
                .filter(conn -> {
                    String toConnection = conn.getTo();
                    String fromConnection = conn.getFrom();

                    // A target the ThingManager does not know gives null here and is treated as
                    // visible.
                    RootEntity rootEntity = ThingManager.getInstance().getEntityDirect(toConnection);

                    boolean isToRestricted = rootEntity != null && !rootEntity.isVisible();
                    boolean isFromRestricted = !StringUtils.isBlank(fromConnection) && restrictedThingNames.contains(fromConnection);

                    if (isToRestricted || isFromRestricted) {
                        restrictedThingNames.add(toConnection);
                        return false;
                    }
                    return true;
                })
                .collect(Collectors.toCollection(ConnectionCollection::new));
    }

    // After this, getSubNetwork and the parent lookups throw on a null map until
    // initializeConnectionMaps or initializeEntity runs again.
    public void clearConnectionMaps()
    {
        _toConnectionMap = null;
        _fromConnectionMap = null;
    }

    // Swaps the list only; the maps keep indexing the previous connections until
    // initializeConnectionMaps is called, as SetConnections does next and initializeEntity does on
    // startup.
    public void setConnections(ConnectionCollection connections)
    {
        this._connections = connections;
    }

    // Appends to the list without indexing the new connections in the maps and without persisting
    // them.
    public void addAllConnections(ConnectionCollection additionalConnections)
    {
        this._connections.addAll(additionalConnections);
    }

    private void persistConnections() throws Exception
    {
        // Writes the whole list, not a delta, under this entity's ID; every mutating service calls
        // it after its in-memory change.
        PlatformSubsystem.getModelProvider().getNetworkModelProvider().setConnections(this.getID(), this._connections);
    }

    /**
     * Gets all the connection that are part of this network
     *
     * @param maxDepth
     *            Maximum Depth to search to
     * @return DataTable containing All Connecitons
     * @throws Exception
     *             Thrown if an error occurs
     */
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    @BrilabexServiceDefinition(name = "GetNetworkConnections", description = "Return a list of all the connections in this network", category = "Connections")
    @BrilabexServiceResult(name = "result", description = "Network connections", baseType = "INFOTABLE", aspects =
    {"dataShape:NetworkConnection"})
    public InfoTable GetNetworkConnections(@BrilabexServiceParameter(name = "maxDepth", description = "Maximum depth to search", baseType = "NUMBER") Double maxDepth) throws Exception
    {
        // With no maxDepth the visible list from getConnections is returned in list order. With a
        // depth, the tree is walked from connections keyed by the empty string, so connections not
        // reachable from there are left out, and a fractional depth is truncated, e.g. 2.7 walks 2
        // levels.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnection");

        if (maxDepth == null)
        {
            for (Connection connection : this.getConnections())
            {
                this.addConnectionToTable(it, connection, false);
            }
        }
        else
        {
            for (Connection connection : this.getSubNetwork("", maxDepth.intValue()))
            {
                this.addConnectionToTable(it, connection, false);
            }
        }

        return it;
    }

    /**
     * Gets all the connection that are part of this network with their implemented templates
     *
     * @param maxDepth
     *            Maximum Depth to search to
     * @return DataTable containing All Connecitons with Template Info
     * @throws Exception
     *             Thrown if an error occurs
     */
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    @BrilabexServiceDefinition(name = "GetNetworkConnectionsWithTemplate", description = "Return a list of all the connections in this network along with their implemented template name", category = "Connections")
    @BrilabexServiceResult(name = "result", description = "Network connections with template", baseType = "INFOTABLE", aspects =
    {"dataShape:NetworkConnectionWithTemplate"})
    public InfoTable GetNetworkConnectionsWithTemplate(@BrilabexServiceParameter(name = "maxDepth", description = "Maximum depth to search", baseType = "NUMBER") Double maxDepth) throws Exception
    {
        // Same selection as GetNetworkConnections; the true flag makes each row also carry the
        // target's template name and avatar when the Thing is found.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnectionWithTemplate");

        if (maxDepth == null)
        {
            for (Connection connection : this.getConnections())
            {
                this.addConnectionToTable(it, connection, true);
            }
        }
        else
        {
            for (Connection connection : this.getSubNetwork("", maxDepth.intValue()))
            {
                this.addConnectionToTable(it, connection, true);
            }
        }

        return it;
    }

    /**
     * Return all of a Thing's children (not decendents) in the network
     *
     * @param name
     *            Name of the Thing to return children of
     * @return All child connections if found
     * @throws Exception
     *             Thrown if an error occurs
     */
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    @BrilabexServiceDefinition(name = "GetChildConnections", description = "Return a list of all the child connections in this network for a specific node", category = "Connections")
    @BrilabexServiceResult(name = "result", description = "Network connections", baseType = "INFOTABLE", aspects =
    {"dataShape:NetworkConnection"})
    public InfoTable GetChildConnections(@BrilabexServiceParameter(name = "name", description = "Name of node for whom to return children", baseType = "STRING") String name) throws Exception
    {
        // Depth 1 returns only connections whose parent is name; a null or empty name returns the
        // connections keyed by the empty string.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnection");

        for (Connection connection : this.getSubNetwork(name, 1))
        {
            this.addConnectionToTable(it, connection, false);
        }

        return it;
    }

    /**
     * Adds a connection from a parent Thing already in the network to a child Thing
     */
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    @BrilabexServiceDefinition(name = "AddConnection", description = "Add a connection", category = "Connections")
    public void AddConnection(@BrilabexServiceParameter(name = "from", description = "Name of parent Thing", baseType = "STRING") String from, @BrilabexServiceParameter(name = "to", description = "Name of Thing to add", baseType = "STRING") String to, @BrilabexServiceParameter(name = "connectionType", description = "Connection type", baseType = "STRING") String connectionType)
            throws Exception
    {
        // Checks run in order: the child must exist, a non-empty parent must already be a target
        // in this network, the type must be non-empty, and the pair must not already exist. An
        // empty from adds a top-level connection.
        ThingManager thingManager = ThingManager.getInstance();

        if (thingManager.getEntityDirect(to) == null)
        {
            throw new Exception("Child [" + to + "] is not a valid Thing");
        }
        if (StringUtilities.isNonEmpty(from) && !this.getToConnectionMap().containsKey(from))
        {
            throw new Exception("Parent [" + from + "] does not exist in this network");
        }
        if (StringUtilities.isNullOrEmpty(connectionType))
        {
            throw new Exception("Invalid connection type");
        }

        // A duplicate means the same child already directly under this parent; the same child
        // under a different parent is allowed and gives it a second to-map entry.
        for (Connection connection : this.getSubNetwork(from, 1))
        {
            if (connection.getTo().equals(to))
            {
                throw new Exception("Child [" + to + "] already exists with Parent [" + from + "]");
            }
        }

        // List, maps and stored copy are changed under the object's lock, the same lock the
        // synchronized getSubNetwork takes, so a traversal does not see the list and maps out of
        // step.
        synchronized (this)
        {
            Connection newConnection = new Connection(from, to, connectionType);
            this._connections.add(newConnection);
            addInConnectionMaps(newConnection);

            // An entity without an ID keeps the change in memory only.
            if (this.hasID())
            {
                persistConnections();
            }
        }
    }

    /**
     * Replaces all connections of this network with the validated rows of the given table
     */
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    @BrilabexServiceDefinition(name = "SetConnections", description = "Assign all connections", category = "Connections")
    public void SetConnections(@BrilabexServiceParameter(name = "connections", description = "Connections", baseType = "INFOTABLE", aspects =
    {"dataShape:NetworkConnection"}) InfoTable connections) throws Exception
    {
        // Every row is converted first, so a bad row fails before any state changes.
        ConnectionCollection connectionCollection = new ConnectionCollection();

        for (ValueCollection row : connections.getRows())
        {
            Connection connection = Connection.fromValueCollection(row);
            connectionCollection.add(connection);
        }

        // Validation throws on the first bad connection, leaving the current connections and maps
        // untouched.
        validateConnections(connectionCollection);

        synchronized (this)
        {
            setConnections(connectionCollection);
            // Needed because setConnections replaces only the list; without it the maps would
            // still index the old connections.
            initializeConnectionMaps();

            if (this.hasID())
            {
                persistConnections();
            }
        }
    }

    /**
     * Deletes the direct connection between a parent and a child Thing
     */
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    @BrilabexServiceDefinition(name = "DeleteConnection", description = "Delete a connection", category = "Connections")
    public void DeleteConnection(@BrilabexServiceParameter(name = "to", description = "Name of child Thing", baseType = "STRING") String to, @BrilabexServiceParameter(name = "from", description = "Name of parent Thing", baseType = "STRING") String from)
            throws Exception
    {
        // Parameters come as to then from. The match is searched only among from's direct
        // children, and only the first connection whose target equals to is removed.
        Connection matchedConnection = null;

        for (Connection connection : this.getSubNetwork(from, 1))
        {
            if (connection.getTo().equals(to))
            {
                matchedConnection = connection;
                break;
            }
        }

        if (matchedConnection == null)
        {
            // Nothing is removed when no direct connection between the two names exists.
            throw new Exception("Child [" + to + "] does not exist with Parent [" + from + "]");
        }

        synchronized (this)
        {
            // The matched object is the stored instance, so removal from both the list and its two
            // map buckets finds it.
            this._connections.remove(matchedConnection);
            removeFromConnectionMaps(matchedConnection);

            if (this.hasID())
            {
                persistConnections();
            }
        }
    }

    /**
     * Removes a Thing, its connections to its parents and its whole subnetwork
     */
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    @BrilabexServiceDefinition(name = "RemoveFromNetwork", description = "Remove a specific Thing from the network", category = "Connections")
    public void RemoveFromNetwork(@BrilabexServiceParameter(name = "name", description = "Name of the Thing to remove", baseType = "STRING") String name) throws Exception
    {
        // A null or empty name would otherwise select the connections keyed by the empty string
        // and remove the top level of the network.
        if (StringUtilities.isNullOrEmpty(name))
        {
            throw new Exception("No Thing Specified");
        }

        // Connections into the Thing are looked up before anything is removed. They are copied from
        // the map, which the removal below changes.
        ConnectionCollection parents = new ConnectionCollection();
        // The incoming connections are copied before removal, because removeFromConnectionMaps
        // would drop and empty the live bucket.
        ConnectionCollection existingParents = this.getToConnectionMap().get(name);
        if (existingParents != null)
        {
            parents.addAll(existingParents);
        }
        // The subtree is collected to 50 levels below the Thing; descendants deeper than that keep
        // their connections.
        ConnectionCollection subnetwork = this.getSubNetwork(name, 50);

        synchronized (this)
        {
            // Descendant connections go from the list and then from the maps one by one so the
            // buckets empty and are dropped in step.
            this._connections.removeAll(subnetwork);
            for (int i = 0; i < subnetwork.size(); i++)
            {
                removeFromConnectionMaps(subnetwork.get(i));
            }

            // Every incoming connection is removed, so a Thing with several parents leaves the
            // network entirely, not just one branch.
            this._connections.removeAll(parents);
            for (int i = 0; i < parents.size(); i++)
            {
                removeFromConnectionMaps(parents.get(i));
            }

            if (this.hasID())
            {
                persistConnections();
            }
        }
    }

    /**
     * return the child connections with their implemented templates
     *
     * @param name
     *            Name fo the Thing
     * @return Child connections
     * @throws Exception
     *             Thrown if an error occurs
     */
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    @BrilabexServiceDefinition(name = "GetChildConnectionsWithTemplate", description = "Return a list of all the child connections in this network for a specific node along with their implemented template name", category = "Connections")
    @BrilabexServiceResult(name = "result", description = "Network connections", baseType = "INFOTABLE", aspects =
    {"dataShape:NetworkConnectionWithTemplate"})
    public InfoTable GetChildConnectionsWithTemplate(@BrilabexServiceParameter(name = "name", description = "Name of node for whom to return children", baseType = "STRING") String name) throws Exception
    {
        // Direct children of name, each row enriched with template name and avatar when the Thing
        // is found.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnectionWithTemplate");

        for (Connection connection : this.getSubNetwork(name, 1))
        {
            this.addConnectionToTable(it, connection, true);
        }

        return it;
    }

    /**
     * Returns all direct connections that implement a specific shape
     *
     * @param name
     *            name of the Thing to search for
     * @param thingShapeName
     *            name of the ThingShape to compare to
     * @return List of all path connections that implement the ThingShape
     * @throws Exception
     *             Thrown if an error occurs
     */
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    @BrilabexServiceDefinition(name = "GetChildConnectionsForShape", description = "Return a list of all the child connections in this network for a specific node that implement a given shape", category = "Connections")
    @BrilabexServiceResult(name = "result", description = "Network connections", baseType = "INFOTABLE", aspects =
    {"dataShape:NetworkConnection"})
    public InfoTable GetChildConnectionsForShape(@BrilabexServiceParameter(name = "name", description = "Name of node for whom to return children", baseType = "STRING") String name, @BrilabexServiceParameter(name = "thingShapeName", description = "Name of Thing Shape", baseType = "STRING") String thingShapeName)
            throws Exception
    {
        // Only direct children are tested. A child that no longer resolves to a Thing throws for
        // the whole call, discarding rows already added.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnection");

        for (Connection connection : this.getSubNetwork(name, 1))
        {
            String thingName = connection.getTo();
            Thing thing = ThingUtilities.findThingDirect(thingName);
            if (thing != null)
            {
                // The shape test is delegated to the Thing, so inherited shapes count as the Thing
                // reports them.
                if (thing.implementsShape(thingShapeName))
                {
                    this.addConnectionToTable(it, connection, false);
                }
            }
            else
            {
                throw new Exception("Entity " + thingName + " does not exist.");
            }
        }

        return it;
    }

    /**
     * Returns all direct connections that implement a specific template
     *
     * @param name
     *            name of the Thing to search for
     * @param thingTemplateName
     *            name of the ThingTemplate to compare to
     * @return List of all path connections that implement the ThingTemplate
     * @throws Exception
     *             Thrown if an error occurs
     */
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    @BrilabexServiceDefinition(name = "GetChildConnectionsForTemplate", description = "Return a list of all the child connections in this network for a specific node that implement a given template", category = "Connections")
    @BrilabexServiceResult(name = "result", description = "Network connections", baseType = "INFOTABLE", aspects =
    {"dataShape:NetworkConnection"})
    public InfoTable GetChildConnectionsForTemplate(@BrilabexServiceParameter(name = "name", description = "Name of node for whom to return children", baseType = "STRING") String name, @BrilabexServiceParameter(name = "thingTemplateName", description = "Name of Thing Template", baseType = "STRING") String thingTemplateName)
            throws Exception
    {
        // Same walk as the shape variant, but matching the child's template name against
        // thingTemplateName ignoring case.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnection");

        for (Connection connection : this.getSubNetwork(name, 1))
        {
            String thingName = connection.getTo();
            Thing thing = ThingUtilities.findThingDirect(thingName);
            if (thing != null)
            {
                // Only the Thing's own template name is compared; a template it inherits through
                // another template does not match.
                if (thing.getThingTemplateName().equalsIgnoreCase(thingTemplateName))
                {
                    this.addConnectionToTable(it, connection, false);
                }
            }
            else
            {
                throw new Exception("Entity " + thingName + " does not exist.");
            }
        }

        return it;
    }


    // Names of the direct children of name, in the order of its from-map bucket; a name with no
    // children gives an empty list.
    public ScriptFriendlyArrayList<String> GetChildren(String name) throws Exception
    {
        ScriptFriendlyArrayList<String> children = new ScriptFriendlyArrayList<>();

        for (Connection connection : this.getSubNetwork(name, 1))
        {
            children.add(connection.getTo());
        }

        return children;
    }

    /**
     * Returns all direct connection names that implement a specific shape
     *
     * @param name
     *            name of the Thing to search for
     * @param thingShapeName
     *            name of the ThingShape to compare to
     * @return List of all path connections that implement the ThingShape
     * @throws Exception
     *             Thrown if an error occurs
     */
    public ScriptFriendlyArrayList<String> GetChildrenForShape(String name, String thingShapeName) throws Exception
    {
        // Name-list counterpart of GetChildConnectionsForShape, with the same exception when a
        // child is not found as a Thing.
        ScriptFriendlyArrayList<String> children = new ScriptFriendlyArrayList<>();

        for (Connection connection : this.getSubNetwork(name, 1))
        {
            String thingName = connection.getTo();
            Thing thing = ThingUtilities.findThingDirect(thingName);
            if (thing != null)
            {
                if (thing.implementsShape(thingShapeName))
                {
                    children.add(thingName);
                }
            }
            else
            {
                throw new Exception("Entity " + thingName + " does not exist.");
            }
        }

        return children;
    }

    /**
     * Returns all direct connections that implement a specific template
     *
     * @param name
     *            name of the Thing to search for
     * @param thingTemplateName
     *            name of the ThingTemplate to compare to
     * @return List of all path connections that implement the ThingTemplate
     * @throws Exception
     *             Thrown if an error occurs
     */
    public ScriptFriendlyArrayList<String> GetChildrenForTemplate(String name, String thingTemplateName) throws Exception
    {
        // Name-list counterpart of GetChildConnectionsForTemplate; template names are compared
        // ignoring case.
        ScriptFriendlyArrayList<String> children = new ScriptFriendlyArrayList<>();

        for (Connection connection : this.getSubNetwork(name, 1))
        {
            String thingName = connection.getTo();
            Thing thing = ThingUtilities.findThingDirect(thingName);
            if (thing != null)
            {
                if (thing.getThingTemplateName().equalsIgnoreCase(thingTemplateName))
                {
                    children.add(thingName);
                }
            }
            else
            {
                throw new Exception("Entity " + thingName + " does not exist.");
            }
        }

        return children;
    }

    // Returns the from of the first connection in the child's bucket, so a Thing with several
    // parents reports only the one added first. A name not in the network gives null, and a
    // top-level Thing gives its connection's from value.
    public String GetParent(String name) throws Exception
    {
        ConnectionMap toMap = this.getToConnectionMap();

        if (toMap.containsKey(name))
        {
            ConnectionCollection connections = toMap.get(name);
            if (connections.size() > 0)
            {
                return connections.get(0).getFrom();
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Gets all the connection that are part of subnetwork
     *
     * @param start
     *            Starting Thingname
     * @param maxDepth
     *            Maximum Depth to search to
     * @return DataTable containing All Connecitons
     * @throws Exception
     *             Thrown if an error occurs
     */
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    @BrilabexServiceDefinition(name = "GetSubNetworkConnections", description = "Return a list of all the connections in this SubNetwork", category = "Connections")
    @BrilabexServiceResult(name = "result", description = "SubNetwork connections", baseType = "INFOTABLE", aspects =
    {"dataShape:NetworkConnection"})
    public InfoTable GetSubNetworkConnections(@BrilabexServiceParameter(name = "start", description = "Starting Thing name", baseType = "STRING") String start, @BrilabexServiceParameter(name = "maxDepth", description = "Maximum depth to search", baseType = "NUMBER") Double maxDepth) throws Exception
    {
        // A null depth becomes MAX_DEPTH, 256.
        if (maxDepth == null)
        {
            maxDepth = new Double(MAX_DEPTH);
        }

        // Populate top level with the starting Thing
        ValueCollection values = new ValueCollection();
        // A synthetic first row stands for the start Thing itself with empty parent and type; it
        // is not passed through the visibility filter.
        values.put("from", new StringPrimitive(""));
        values.put("to", new StringPrimitive(start));
        values.put("connectionType", new StringPrimitive(""));

        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnection");
        it.addRow(values);

        // The start row uses one level, so the walk gets maxDepth - 1: maxDepth 3 gives the start
        // row plus two levels of connections, and maxDepth 1 gives the start row alone because a
        // walk with depth 0 adds nothing.
        for (Connection connection : this.getSubNetwork(start, maxDepth.intValue() - 1))
        {
            this.addConnectionToTable(it, connection, false);
        }

        return it;
    }

    /**
     * Gets all the connection that are part of this subnetwork with their implemented templates
     *
     * @param start
     *            Starting Thingname
     * @param maxDepth
     *            Maximum Depth to search to
     * @return DataTable containing All Connecitons with Template Info
     * @throws Exception
     *             Thrown if an error occurs
     */
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    @BrilabexServiceDefinition(name = "GetSubNetworkConnectionsWithTemplate", description = "Return a list of all the connections in this subnetwork with their implemented template name", category = "Connections")
    @BrilabexServiceResult(name = "result", description = "SubNetwork connections with template", baseType = "INFOTABLE", aspects =
    {"dataShape:NetworkConnectionWithTemplate"})
    public InfoTable GetSubNetworkConnectionsWithTemplate(@BrilabexServiceParameter(name = "start", description = "Starting Thing name", baseType = "STRING") String start, @BrilabexServiceParameter(name = "maxDepth", description = "Maximum depth to search", baseType = "NUMBER") Double maxDepth) throws Exception
    {
        if (maxDepth == null)
        {
            // A null depth becomes MAX_DEPTH here as well.
            maxDepth = new Double(MAX_DEPTH);
        }

        // Populate top level with the starting Thing
        ValueCollection values = new ValueCollection();
        values.put("from", new StringPrimitive(""));
        values.put("to", new StringPrimitive(start));
        values.put("connectionType", new StringPrimitive(""));
        // The template is looked up only for a non-empty start; the empty start row carries no
        // template value.
        if (start != null && start.length() > 0)
        {
            Thing thing = ThingUtilities.findThingDirect(start);
            values.put("thingTemplate", new StringPrimitive(thing.getThingTemplateName()));
        }

        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnectionWithTemplate");
        it.addRow(values);

        // Same depth offset as GetSubNetworkConnections, with template and avatar added per row.
        for (Connection connection : this.getSubNetwork(start, maxDepth.intValue() - 1))
        {
            this.addConnectionToTable(it, connection, true);
        }

        return it;
    }

    /**
     * Gets the whole subnetwork of things properly
     *
     * @return List of connections
     */
    public synchronized ConnectionCollection getSubNetwork(String name, int maxDepth) throws Exception
    {
        // A null start is treated as the empty string, which selects the connections keyed by the
        // empty string.
        if (name == null)
            name = "";

        ConnectionCollection subnetwork = new ConnectionCollection();

        // Get the starting Connection
        ConnectionMap fromMap = getFromConnectionMap();
        // A name with no outgoing connections yields an empty collection rather than an error.
        if (fromMap.containsKey(name))
        {
            ConnectionCollection startingNetwork = fromMap.get(name);
            // The walk starts at depth 0 and fills the given collection in place.
            addSubNetwork(startingNetwork, 0, maxDepth, subnetwork);
        }

        return subnetwork;
    }

    /**
     * Adds all the children to the subnetowrk
     *
     * @param from
     *            Collection of connections to add
     */
    public void addSubNetwork(ConnectionCollection from, int depth, int maxDepth, ConnectionCollection subnetwork)
    {
        // Add a depth in case we get recursively bad data
        depth += 1;
        // Depth counts levels, starting at 1 for the first call from getSubNetwork, so maxDepth 0
        // or less returns nothing. In a cycle such as A to B and B to A, the walk stops after
        // maxDepth levels, and the same connections are added once per visit.
        if (depth > maxDepth)
            return;

        // First add all the ones at this level
        for (Connection connection : from)
        {
            // All connections of a level are added before any subtree, so the order is each
            // level's siblings followed by each child's subtree in turn, not a full breadth-first
            // order.
            subnetwork.add(connection);
        }

        // Add all the descendents
        for (Connection connection : from)
        {
            // Each child's own outgoing connections are looked up by its name; a child with none
            // ends that branch.
            ConnectionMap fromMap = getFromConnectionMap();
            if (fromMap.containsKey(connection.getTo()))
            {
                addSubNetwork(fromMap.get(connection.getTo()), depth, maxDepth, subnetwork);
            }
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    @BrilabexServiceDefinition(name = "IsParent", description = "Check if the parent of a given Thing in the network matches a specific Thing name", category = "Relationships")
    @BrilabexServiceResult(name = "result", description = "Parent name", baseType = "STRING")
    public Boolean IsParent(@BrilabexServiceParameter(name = "name", description = "Thing name to search for", baseType = "STRING") String name, @BrilabexServiceParameter(name = "parentName", description = "Parent Thing name to compare to", baseType = "STRING") String parentName) throws Exception
    {
        // Compares parentName only with the first parent in the child's bucket; a name not in the
        // network gives false.
        ConnectionMap toMap = this.getToConnectionMap();

        if (toMap.containsKey(name))
        {
            ConnectionCollection connections = toMap.get(name);
            if (connections.size() > 0)
            {
                return connections.get(0).getFrom().equals(parentName);
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    @BrilabexServiceDefinition(name = "GetParentName", description = "Get parent of a given Thing in the network", category = "Relationships")
    @BrilabexServiceResult(name = "result", description = "Parent name", baseType = "STRING")
    public String GetParentName(@BrilabexServiceParameter(name = "name", description = "Thing name to search for", baseType = "STRING") String name) throws Exception
    {
        // Same lookup as GetParent: the first parent's name, or null for a name not in the
        // network.
        ConnectionMap toMap = this.getToConnectionMap();

        if (toMap.containsKey(name))
        {
            ConnectionCollection connections = toMap.get(name);
            if (connections.size() > 0)
            {
                return connections.get(0).getFrom();
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Checks to see if a Thing exists as a direct child of the starting Thing
     *
     * @param start
     *            Starting Thing name
     * @param name
     *            Name of Thing being looked for
     * @return True/False if the thing is found
     */
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    @BrilabexServiceDefinition(name = "IsChild", description = "Checks to see if a Thing exists as a child of the starting Thing", category = "Relationships")
    @BrilabexServiceResult(name = "result", description = "True if found, false if not", baseType = "BOOLEAN")
    public Boolean IsChild(@BrilabexServiceParameter(name = "start", description = "Starting Thing name", baseType = "STRING") String start, @BrilabexServiceParameter(name = "name", description = "Thing name to search for", baseType = "STRING") String name) throws Exception
    {
        // Checks whether name is the target of one of start's direct connections, using the to-map
        // of that one-level result.
        return this.getSubNetwork(start, 1).getToConnectionMap().containsKey(name);
    }

    /**
     * Checks to see if a Thing exists in the subnetwork of the starting Thing
     *
     * @param start
     *            Starting Thing name
     * @param name
     *            Name of Thing being looked for
     * @return True/False if the thing is found
     */
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    @BrilabexServiceDefinition(name = "IsInSubNetwork", description = "Checks to see if a Thing exists in this subnetwork", category = "Relationships")
    @BrilabexServiceResult(name = "result", description = "True if found, false if not", baseType = "BOOLEAN")
    public Boolean IsInSubNetwork(@BrilabexServiceParameter(name = "start", description = "Starting Thing name", baseType = "STRING") String start, @BrilabexServiceParameter(name = "name", description = "Thing name to search for", baseType = "STRING") String name) throws Exception
    {
        // Searches up to MAX_DEPTH levels below start; deeper descendants report false.
        return this.getSubNetwork(start, MAX_DEPTH).getToConnectionMap().containsKey(name);
    }

    /**
     * Checks to see if a Thing exists in the network at ANY level
     *
     * @param name
     *            Name of Thing to look for
     * @return True/False if the thing is found
     * @throws Exception
     *             Thrown if an error occurs
     */
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    @BrilabexServiceDefinition(name = "IsInNetwork", description = "Checks to see if a Thing exists in this network", category = "Relationships")
    @BrilabexServiceResult(name = "result", description = "True if found, false if not", baseType = "BOOLEAN")
    public Boolean IsInNetwork(@BrilabexServiceParameter(name = "name", description = "Thing name to search for", baseType = "STRING") String name) throws Exception
    {
        // True for any Thing that is the target of some connection, including top-level ones; a
        // name that appears only as a parent is not found.
        return this.getToConnectionMap().containsKey(name);
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6, 5})
    public BrilabexRelationshipTypes getEntityType()
    {
        // Type tag the platform uses to classify this entity.
        return BrilabexRelationshipTypes.Network;
    }

    // Reads the common entity fields, then the optional Connections child element; without it the
    // network keeps its empty list. The maps are not built here, and any failure is returned as a
    // failed future rather than thrown.
    public static CompletableFuture<Network> fromXML(Element element, SerializationOptions options)
    {
        try
        {
            Network entity = new Network();
            entity.readRootEntityFromXML(element, options);

            Element eConnections = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.Connections.name());
            if (eConnections != null)
            {
                ConnectionCollection connections = ConnectionCollection.fromXML(eConnections);
                entity.setConnections(connections);
            }

            return CompletableFuture.completedFuture(entity);
        }
        catch (Exception e)
        {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    // JSON counterpart of fromXML: the connections array is optional and failures become a failed
    // future.
    public static CompletableFuture<Network> fromJSON(JSONObject jsonObject, SerializationOptions options)
    {
        try
        {
            Network entity = new Network();
            entity.readRootEntityFromJSON(jsonObject, options);

            JSONArray jsonConnections = jsonObject.optJSONArray("connections");
            if (jsonConnections != null)
            {
                ConnectionCollection connections = ConnectionCollection.fromJSON(jsonConnections);
                entity.setConnections(connections);
            }

            return CompletableFuture.completedFuture(entity);
        }
        catch (Exception e)
        {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    // Writes only the visible connections from getConnections, so connections to invisible Things
    // and those dropped under them are left out; configuration changes are added only for exports.
    @Override
    public final CompletableFuture<JSONObject> toJSON(SerializationOptions options)
    {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        try
        {
            JSONObject jsonObject = JSONUtilities.createJSON();
            writeRootEntityToJSON(jsonObject, options);

            JSONArray jsonConnections = this.getConnections().toJSON();
            jsonObject.put("connections", jsonConnections);

            if (options.isExport())
            {
                writeConfigurationChangesToJSON(jsonObject);
            }

            return CompletableFuture.completedFuture(jsonObject);
        }
        catch (Exception e)
        {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    // XML counterpart of toJSON, with the same visibility filtering and export-only configuration
    // changes.
    @Override
    public final CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options)
    {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        try
        {
            Element element = doc.createElement(name);
            writeRootEntityToXML(element, options);

            Element eConnections = this.getConnections().toXML(doc, BrilabexRelationshipTypes.Connections.name());
            element.appendChild(eConnections);

            if (options.isExport())
            {
                writeConfigurationChangesToXML(element);
            }

            return CompletableFuture.completedFuture(element);
        }
        catch (Exception e)
        {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    // Shared by every table service. When filtering is on, a target that resolves is kept only if
    // visible, and one that cannot be resolved is kept.
    protected void addConnectionToTable(InfoTable it, Connection connection, boolean withTemplate)
    {
        boolean isVisible = true;
        if (_isFiltered) {
            EntityReference er = new EntityReference(connection.getTo(), BrilabexRelationshipTypes.Thing);
            RootEntity reference = er.getReferenceDirect();
            if (reference != null) {
                isVisible = reference.isVisible();
            }
        }

        if (isVisible) {
            ValueCollection values = connection.toValueCollection();

            // Template and avatar are added only when the target is found as a Thing; otherwise
            // the row leaves those columns unset.
            if (withTemplate) {
                Thing thing = ThingUtilities.findThingDirect(connection.getTo());
                if (thing != null) {
                    values.put("thingTemplate", new StringPrimitive(thing.getThingTemplateName()));
                    values.put("avatar", new StringPrimitive(thing.GetAvatarURL()));
                }
            }

            it.addRow(values);
        }
    }

    // #########################################################################
    // ## DIFFERENCES
    // #########################################################################

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other)
    {
        // Base differences come first. For another Network the visible connection lists are
        // compared, so changes affecting only invisible connections are not reported.
        DifferenceCollection difference = super.getDifferences(other);

        if (other instanceof Network)
        {
            Network otherNetwork = (Network) other;
            difference.checkCollectionDifference(this.getConnections(), otherNetwork.getConnections(), "connections", this);
        }

        return difference;
    }

    @Override
    public void scanDependencies(EntityDependencyContext entityDependencyContext) throws Exception {
        // Base dependencies come first; the network-specific scan is delegated to the helper,
        // which receives this network.
        super.scanDependencies(entityDependencyContext);
        EntityDependencyHelper.scanNetwork(this, entityDependencyContext);
    }
}
