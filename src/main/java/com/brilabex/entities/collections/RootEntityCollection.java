/*
 * Holds the root entities of one relationship-type collection in a concurrent map keyed by entity
 * name, and keeps an upper-cased name set in step with the map through the overridden put, putAll,
 * remove and clear. Design-time, run-time and visibility permissions follow one rule: once an ID
 * is set they are read from and written to AuthorizationManager for the collection type, and
 * before that they live in lazily created local fields. XML and JSON reading and writing build or
 * write each entity asynchronously through the entity manager for the collection type, wait for
 * every entity future, and only then handle the three permission categories. The collection also
 * yields entity references, an info table, sorted name and entity lists, and differences against
 * the entities the manager already holds.
 */
package com.brilabex.entities.collections;

import com.brilabex.common.interfaces.INotScriptFriendly;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.persistence.common.EntityIdHelper;
import com.brilabex.persistence.common.IPersistableObject;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.AuthorizationManager;
import com.brilabex.security.permissions.AuthorizationManager.PermissionCategory;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.IVisibilitySecurable;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.security.utils.SecurityUtilities;
import com.brilabex.system.ContextType;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.types.INamedObject;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.utils.ThreadSafeLazyInitializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The map key is the entity name given to put, while the collection's own name comes from its
 * relationship type.
 */
@BrilabexExtensionApiClass(since={6,6},
                             canInstantiate=true)
public class RootEntityCollection extends SimplifiedConcurrentHashMap<String, RootEntity> 
								  implements INotScriptFriendly, IPersistableObject<String>, IDesignTimeSecurable, 
								  IRunTimeSecurable, IVisibilitySecurable, INamedObject
{
	// Upper-cased copy of every key added through put or putAll, so containsName can match names
	// regardless of case; get, containsKey and containsEntity still go to the map with the key
	// exactly as given.
	private HashSet<String> _entityNames = new HashSet<>();
	// Fixed at construction; it selects the entity manager, supplies getName, and keys the shared
	// permissions in AuthorizationManager.
	private BrilabexRelationshipTypes _collectionType;
	// Starts as an empty reference; setOwner replaces it only with a principal that has both a
	// name and a type.
	private EntityReference _owner = new EntityReference();
	private String _description = "";
	// Null until setID is called; a non-null ID moves every permission getter and setter from the
	// local fields to AuthorizationManager.
	private String _id = null;
	

	// These three fields are used only while the ID is null; volatile so that a collection created
	// by one thread is visible to others.
	private volatile DesignTimePermissionCollection _localDesignTimePermissions = null;
	private volatile RunTimePermissionCollection _localRunTimePermissions = null;
	private volatile VisibilityPermissionCollection _localVisibilityPermissions = null;
	
	public RootEntityCollection(BrilabexRelationshipTypes type) {
		_collectionType = type;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public EntityReferenceCollection toEntityReferenceCollection() {
		// Each entity is wrapped in a new reference, in the map's iteration order.
		EntityReferenceCollection entities = new EntityReferenceCollection();
		for (RootEntity entity: this.values()) {
			entities.add(new EntityReference(entity));
		}
		return entities;
	}
	
	/**
	 * Design Time Permissions
	 */
	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public DesignTimePermissionCollection getDesignTimePermissions() {
		
		// A collection with an ID shares its permissions per collection type, so they come from
		// the authorization manager and the local field is not consulted.
		if(this.getID() != null) {
			return AuthorizationManager.getInstance().getDesignTimePermissionsForEntityCollection(getCollectionType());
		} else {
			// Without an ID, the first call creates an empty collection and stores it in the local
			// field, passing this object to the initializer so later calls get that same instance.
			return ThreadSafeLazyInitializer.get(
				() -> _localDesignTimePermissions, 
		        DesignTimePermissionCollection::new, 
		        lazySetPerms -> _localDesignTimePermissions = lazySetPerms, 
		        this);
		}
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public void setDesignTimePermissions(DesignTimePermissionCollection value) {
		// With an ID the value replaces the shared permissions for the collection type; without
		// one only the local field changes, and nothing is persisted here.
		if(this.getID() != null) {
			AuthorizationManager.getInstance().setPermissionsForEntityCollection(getCollectionType(), value);
		} else {
			_localDesignTimePermissions = value;
		}
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public void addDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception {
		// Validation runs before the add, so an invalid permission never reaches the collection;
		// persisting comes after it, so the stored state includes the new entry.
		SecurityUtilities.validateDesignTimePermission(permission);
		
		getDesignTimePermissions().addPermission(permissionType, permission);
		persistDesignTimePermissions();
	}

	/**
	 * Adds the permission but skips persisting it when the context is a secondary operation.
	 */
	@BrilabexExtensionApiMethod(since={9,0})
	public void addDesignTimePermission(PermissionTypes permissionType, Permission permission, ContextType contextType) throws Exception {
		SecurityUtilities.validateDesignTimePermission(permission);
		
		getDesignTimePermissions().addPermission(permissionType, permission);
		// In a secondary operation the addition stays in memory only, unless a later persist call
		// writes it.
		if (!contextType.isSecondaryOperation())
			persistDesignTimePermissions();
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public void deleteDesignTimePermission(PermissionTypes permissionType, Permission permission) throws Exception {
		// Unlike the add methods, deletes skip validation; the change is persisted at once.
		getDesignTimePermissions().deletePermission(permissionType, permission);
		persistDesignTimePermissions();
	}

	/**
	 * Visibility Permissions
	 */
	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public VisibilityPermissionCollection getVisibilityPermissions() {
		if(this.getID() != null) {
			return AuthorizationManager.getInstance().getVisibilityPermissionsForEntityCollection(getCollectionType());
		} else {
			return ThreadSafeLazyInitializer.get(
				() -> _localVisibilityPermissions, 
		        VisibilityPermissionCollection::new, 
		        lazySetPerms -> _localVisibilityPermissions = lazySetPerms, 
		        this);
		}
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public void setVisibilityPermissions(VisibilityPermissionCollection value) {
		if(this.getID() != null) {
			AuthorizationManager.getInstance().setPermissionsForEntityCollection(getCollectionType(), value);
		} else {
			_localVisibilityPermissions = value;
		}
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public void addVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception {
		SecurityUtilities.validateVisibilityPermission(permission);
		
		getVisibilityPermissions().addPermission(permissionType, permission);
		persistVisibilityPermissions();
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public void deleteVisibilityPermission(PermissionTypes permissionType, Permission permission) throws Exception {
		getVisibilityPermissions().deletePermission(permissionType, permission);
		persistVisibilityPermissions();
	}

	@Override
	public boolean checkDesignTimePermissions(PermissionTypes permission, SecurityContext securityContext, boolean isProgrammatic) throws Exception {
		// The check is delegated with both the collection type and this collection.
		return DesignTimePermissionCollection.checkCollectionPermissions(this.getCollectionType(), this, permission, securityContext, isProgrammatic);
	}
	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public String getID() {
		return this._id;
	}
	
	@Override
	public void setID(String value) {
		this._id = value;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public String getName() {
		// The name is the enum constant name of the collection type, so two collections of the
		// same type report the same name.
		return this.getCollectionTypeAsString();
	}
	// Intentionally blank, name is immutable
	@Override
	public void setName(String value) {
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public String getDescription() {
		return this._description;
	}
	
	@Override
	public void setDescription(String value) {
		this._description = value;
	}

	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public boolean isOwner(EntityReference principal) {
		return this._owner.matches(principal);
	}
	
	@Override
	public void setOwner(EntityReference principal) throws Exception {
		// A null principal, or one missing a name or type, throws and leaves the current owner
		// unchanged.
		if (principal != null && principal.getName() != null && principal.getType() != null)
			this._owner = principal;
		else
			throw new Exception("Invalid Principal in SetOwner");
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public EntityReference getOwner() {
		return this._owner;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public RunTimePermissionCollection getRunTimePermissions() {
		if(this.getID() != null) {
			return AuthorizationManager.getInstance().getRunTimePermissionsForEntityCollection(getCollectionType());
		} else {
			return ThreadSafeLazyInitializer.get(
				() -> _localRunTimePermissions, 
		        RunTimePermissionCollection::new, 
		        lazySetPerms -> _localRunTimePermissions = lazySetPerms, 
		        this);
		}
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public void setRunTimePermissions(RunTimePermissionCollection value) {
		if(this.getID() != null) {
			AuthorizationManager.getInstance().setPermissionsForEntityCollection(getCollectionType(), value);
		} else {
			_localRunTimePermissions = value;
		}
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public void addRunTimePermission(PermissionTypes permissionType, String resourceName, Permission permission) throws Exception {
		SecurityUtilities.validateRunTimePermission(permission);

		getRunTimePermissions().addPermission(permissionType, resourceName, permission);
		persistRunTimePermissions();
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public void deleteRunTimePermission(PermissionTypes permissionType, String resourceName, Permission permission) throws Exception {
		getRunTimePermissions().deletePermission(permissionType, resourceName, permission);
		persistRunTimePermissions();
	}
	
    public void mergePermissions(RootEntityCollection entity) {
		// Merges each of the three categories from the given collection into this one's, in place;
		// nothing is persisted by this call.
		getDesignTimePermissions().mergePermissions(entity.getDesignTimePermissions());
		getRunTimePermissions().mergePermissions(entity.getRunTimePermissions());
		getVisibilityPermissions().mergePermissions(entity.getVisibilityPermissions());
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public void persistRunTimePermissions() throws Exception {
		// The type passed here is derived from the ID by EntityIdHelper, not read from
		// _collectionType, and the whole permission category for that type is persisted, not only
		// the latest change.
		AuthorizationManager.getInstance().persistPermissionsForEntityCollection(EntityIdHelper.getTypeFromId(this.getID()), PermissionCategory.RunTime);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public void persistDesignTimePermissions() throws Exception {
		AuthorizationManager.getInstance().persistPermissionsForEntityCollection(EntityIdHelper.getTypeFromId(this.getID()), PermissionCategory.DesignTime);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	@Override
	public void persistVisibilityPermissions() throws Exception {
		AuthorizationManager.getInstance().persistPermissionsForEntityCollection(EntityIdHelper.getTypeFromId(this.getID()), PermissionCategory.Visibility);
	}
	
	private String getCollectionTypeAsString() {
		return getCollectionType().name();
	}

	public BrilabexRelationshipTypes getCollectionType() {
		return this._collectionType;
	}

	@Override
	public RootEntity put(String key, RootEntity value) {
		// It's not valid to have mappings with null keys (because those
		// represent a null entity name).
		ArgumentValidator.validateNotNull(key, "Entity name cannot be null");
		// The null check above throws first, so the name set never receives null; the upper-cased
		// name is recorded before the map insert.
		_entityNames.add(key.toUpperCase());

		return super.put(key, value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends RootEntity> m) {
	    // Every key is checked for null and recorded in upper case before super.putAll runs.
	    final Iterator<? extends String> keysIterator = m.keySet().iterator();
	    while (keysIterator.hasNext()) {
	        String entityName = keysIterator.next();
	        ArgumentValidator.validateNotNull(entityName, "Entity name cannot be null");
	        _entityNames.add(entityName.toUpperCase());
	    }

	    super.putAll(m);
	}
		
	// This overloads remove(Object) rather than overriding it, so only calls with a String-typed
	// argument come here; a null key returns null without touching the map.
	public RootEntity remove(String key) {
		if ( null == key )
			return null;
		
		_entityNames.remove(key.toUpperCase());
		return super.remove(key);
	}
	
	public boolean remove(String key, RootEntity value) {
		if ( null == key )
			return false;
		
		// The name is dropped only when the map actually removed the exact key-value pair, so a
		// mismatched value leaves both the map and the name set unchanged.
		boolean removed = super.remove(key, value);
		if (removed)
			_entityNames.remove(key.toUpperCase());
		return removed;
	}

	@Override
	public void clear() {
		_entityNames.clear();
		super.clear();
	}
	
	// Case-insensitive: after put("Pump", e), containsName("pump") is true, whereas
	// containsEntity("pump") checks the exact key.
	public boolean containsName(String key) {
		if ( null == key )
			return false;
		return _entityNames.contains(key.toUpperCase());
	}
	
	public boolean containsName(RootEntity entity) {		
		// getName is called directly on the argument, so a null entity throws
		// NullPointerException.
		return containsName(entity.getName());
	}
	
	public RootEntity get(String key) {
		// A null key returns null here instead of reaching the concurrent map.
		if ( null == key )
			return null;
		return super.get(key);
	}
	
	public boolean containsEntity(String name){
		// Exact-key check through the map, unlike containsName.
		return this.containsKey(name);
	}
	
	public ArrayList<String> getNames(){
		// Keys are copied and sorted in String natural order, which is case-sensitive: "Zeta"
		// comes before "alpha" because upper-case letters sort first.
		ArrayList<String> alNames = new ArrayList<String>();
		for(String s: this.keySet()){
			alNames.add(s);
		}
		Collections.sort(alNames);
		return alNames;
		
	}
	
	public int countNames(TagCollection tagsToCompare)throws Exception{
		// Counts entities that match the tags and are visible; any exception is rethrown as a
		// plain Exception built from the message alone, so the original type and cause are not
		// kept.
		int nItemCount = 0;
		
		try{
			Iterator<RootEntity> rootEntities = this.values().iterator();
			
			while (rootEntities.hasNext()) {
				@SuppressWarnings("rawtypes")
				ITaggableObject entity = rootEntities.next();
				
				// A tag mismatch skips the entity before its visibility is checked.
				if (!entity.getTags().matches(tagsToCompare))
					continue;
				
				// Cast back to RootEntity because the iterator value was declared as a raw
				// ITaggableObject.
				if(((RootEntity) entity).isVisible()){
					nItemCount++;
				}
			}
		} catch (Exception ex){
			throw new Exception("Unable to get count : " + ex.getMessage());
		}
		
		return nItemCount;
	}
	
	
	public ArrayList<RootEntity> getOrderedList(){
		
		// Sorted by name ignoring case, unlike getNames; Collections.sort is stable, so names
		// equal ignoring case keep their map iteration order.
		int nItems = this.size();
		ArrayList<RootEntity> alFields = new ArrayList<RootEntity>(nItems);
		
		for (RootEntity t: this.values()) {
			alFields.add(t);
		}
		
		Comparator<RootEntity> comparator = new Comparator<RootEntity>() {
	         @Override
	         public int compare(RootEntity entry1, RootEntity entry2) {
	        	 
	        	return entry1.getName().compareToIgnoreCase(entry2.getName());  
	         }
	     };

		Collections.sort(alFields, comparator);
		
		return alFields;
	}
	
	public InfoTable toInfoTable() {
		InfoTable dt;
		// If the data shape cannot be used, a plain InfoTable is used instead and rows with name
		// and type fields are still added.
		try {
			dt = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityReference");
		} catch (Exception eCreate) {
			dt = new InfoTable();
		}
		
		// The type column holds the entity type of this collection type's manager, so it is the
		// same for every row rather than read from each item.
		BrilabexRelationshipTypes entityType = 
				BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(getCollectionType()).getEntityType();
		
		for (RootEntity item: this.values()) {
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(item.getName()));
			values.put("type", new StringPrimitive(entityType.name()));
			dt.addRow(values);
		}
		
		// Rows are sorted on the name field before the table is returned.
		SortCollection sorters = new SortCollection();
		sorters.addSort(new GenericSorter("name", true, false));
		dt.sortRows(sorters);
		return dt;
	}
	
	// The three permission categories are always handled in the same order: design time, run time,
	// then visibility.
	private static void readCollectionPermissionsFromJSON(JSONObject jsonObject, RootEntityCollection entity) throws Exception {
		EntitySerializationUtilities.readDesignTimePermissionsFromJSON(jsonObject, entity);
		EntitySerializationUtilities.readRunTimePermissionsFromJSON(jsonObject, entity);
		EntitySerializationUtilities.readVisibilityPermissionsFromJSON(jsonObject, entity);
	}
	
	private static void writeCollectionPermissionsToJSON(JSONObject jsonObject, RootEntityCollection entity) throws Exception {
		EntitySerializationUtilities.writeDesignTimePermissionsToJSON(jsonObject, entity);
		EntitySerializationUtilities.writeRunTimePermissionsToJSON(jsonObject, entity);
		EntitySerializationUtilities.writeVisibilityPermissionsToJSON(jsonObject, entity);
	}
	
	private static void readCollectionPermissionsFromXML(Element element, RootEntityCollection entity) throws Exception {
		EntitySerializationUtilities.readDesignTimePermissionsFromXML(element, entity);
		EntitySerializationUtilities.readRunTimePermissionsFromXML(element, entity);
		EntitySerializationUtilities.readVisibilityPermissionsFromXML(element, entity);
	}
	
	// The three categories are written onto the given collection element.
	private static void writeCollectionPermissionsToXML(Document doc, Element element, RootEntityCollection entity) throws Exception {
		EntitySerializationUtilities.writeDesignTimePermissionsToXML(element, entity);
		EntitySerializationUtilities.writeRunTimePermissionsToXML(element, entity);
		EntitySerializationUtilities.writeVisibilityPermissionsToXML(element, entity);
	}
	
	// A name-sorted copy, used for exports so the output order does not depend on the map's
	// iteration order.
	private final Collection<RootEntity> sortedValues() {
		List<RootEntity> sortedRootEntities = new ArrayList<>(size());
		sortedRootEntities.addAll(values());
		sortedRootEntities.sort(NamedObject.NAME_COMPARATOR);
		return sortedRootEntities;
	}
	
	
	// A new collection of the manager's collection type is filled from every child element named
	// after the manager's entity type, each parsed asynchronously.
	public static CompletableFuture<RootEntityCollection> fromXML(BaseManager manager, Element element, SerializationOptions options) {
		
		RootEntityCollection collection = new RootEntityCollection(manager.getCollectionType());
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, manager.getEntityType().name());
		
		Collection<CompletableFuture<Void>> futures = new ArrayList<>();
		for (int i = 0; i < nlElements.size(); ++i) {
			Element eRootEntity = nlElements.get(i);
			// Each entity is put under its own name as its future completes; a later entity with
			// the same name replaces an earlier one.
			futures.add(manager.fromXML(eRootEntity, options).thenAccept(rootEntity -> collection.put(rootEntity.getName(), rootEntity)));
		}

		// Permissions are read only after every entity future completes; a checked exception is
		// wrapped in CompletionException so it fails the returned future. If any entity fails,
		// allOf fails and neither the permission step nor the result mapping runs.
		return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenAccept(v -> {
			try {
				readCollectionPermissionsFromXML(element, collection);
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		}).thenApply(v -> collection);
	}

	public CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
		// Arguments are checked before any future is created, so bad input throws to the caller
		// instead of failing the returned future.
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		// The manager supplies the entity type name used as every child element's tag.
		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(this._collectionType);

		Element eCollection = doc.createElement(name);
		// Exports use the name-sorted copy; other modes use the map's iteration order.
		Collection<RootEntity> rootEntities = (options.isExport() ? sortedValues() : this.values());
		Collection<CompletableFuture<Void>> futures = new ArrayList<>();
		final String entityTypeName = manager.getEntityType().name();
		for (RootEntity rootEntity : rootEntities) {
			// Each child element is appended to eCollection from the completion callback of its
			// own future.
			futures.add(rootEntity.toXML(doc, entityTypeName, options).thenAccept(eEntity -> eCollection.appendChild(eEntity)));
		}

		// Permissions are written only after every child future has completed, and a checked
		// failure fails the returned future.
		CompletableFuture<Void> future = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenAccept(v -> {
			try {
				writeCollectionPermissionsToXML(doc, eCollection, this);
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		});
		
		return future.thenApply(v -> eCollection);
	}
	
	// The entities are read from the array under the entity type name; org.json's getJSONArray
	// throws synchronously if that key is missing or is not an array.
	public static CompletableFuture<RootEntityCollection> fromJSON(BaseManager manager, JSONObject jsonObject, SerializationOptions options) {
		RootEntityCollection collection = new RootEntityCollection(manager.getCollectionType());
		
		Collection<CompletableFuture<Void>> futures = new ArrayList<>(collection.size());
		JSONArray jsonArray = jsonObject.getJSONArray(manager.getEntityType().name());
		for (int i = 0; i < jsonArray.length(); ++i) {
			JSONObject entityObject = jsonArray.optJSONObject(i);
			// Array entries that are not JSON objects are skipped.
			if (entityObject == null)
				continue;
			futures.add(manager.fromJSON(entityObject, options).thenAccept(rootEntity -> collection.put(rootEntity.getName(), rootEntity)));
		}

		// As in fromXML, permissions are read only after every entity has been put, and failures
		// surface through the returned future.
		return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenAccept(v -> {
			try {
				readCollectionPermissionsFromJSON(jsonObject, collection);
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		}).thenApply(v -> collection);
	}

	public CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
		// Options are checked synchronously, before any entity is serialized.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		JSONObject jsonObject = JSONUtilities.createJSON();

		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(this._collectionType);
		final String entityTypeName = manager.getEntityType().name();
		Collection<RootEntity> values = (options.isExport() ? this.sortedValues() : this.values());
		List<CompletableFuture<?>> futures = new ArrayList<>();
		for (RootEntity rootEntity : values) {
			// The output holds one array under the entity type name, in the order of values.
			futures.add(rootEntity.toJSON(options));
		}
		
		return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenAccept(v -> {
			// This runs after allOf, so every join returns at once and the array is filled in the
			// order of the futures list.
			JSONArray jsonArray = new JSONArray();
			for (CompletableFuture<?> future : futures)
				jsonArray.put(future.join());
			jsonObject.put(entityTypeName, jsonArray);
			try {
				writeCollectionPermissionsToJSON(jsonObject, this);
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		}).thenApply(v -> jsonObject);
	}
	
	// Each entity is compared with the manager's stored entity of the same name; the resulting
	// differences are keyed by entity name, and the collection is marked with the manager's entity
	// type.
	public EntityDifferenceCollection getEntityDifferences(){

		EntityDifferenceCollection entityDifferences = new EntityDifferenceCollection();
		BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityCollectionType(getCollectionType());
		entityDifferences.setEntityType(manager.getEntityType());
		for (RootEntity entity : this.values()) {
			
			RootEntity existingEntity = manager.getEntityDirect(entity.getName());
			if(existingEntity != null){
				// The stored entity is cast to IDiffableObject and asked for its differences to
				// this collection's entity; a stored entity that does not implement it throws
				// ClassCastException.
				entityDifferences.put(entity.getName(), ((IDiffableObject)existingEntity).getDifferences(entity));
			}else{
				// A name the manager does not hold yields a single ADD difference carrying the
				// entity's simple class name and the entity itself.
				DifferenceCollection difference = new DifferenceCollection();
				difference.add(new Difference(Difference.DiffType.ADD, entity.getClass().getSimpleName(), entity));
				entityDifferences.put(entity.getName(), difference);
			}
		}
		return entityDifferences;
		
	}
}
