/*
 * Maps one RootEntity to and from a storage document through an IDocumentModelDriver. On the read
 * side, the read helpers copy known keys from a ValueCollection onto the entity, and
 * readRootEntityProperties runs them in a fixed order. On the write side, writeRootEntity fills
 * the _propMap builder; toStorage then builds it, hands it to the driver and copies the returned
 * IDs back onto both the entity and this model. No constructor sets the driver, so setDriver must
 * be called before any storage, existence or aspect-from-driver call. The buildModelInitialized
 * flag decides whether aspects are read from the supplied map or fetched key by key from the
 * driver.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.logging.LogUtilities;
import com.brilabex.logging.collections.ConfigurationChangeCollection;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.persistence.common.EntityIdTuple;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.permissions.ISecurable;
import com.brilabex.system.ContextType;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.INamedObject;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.Aspects;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

public class DocumentModel {
	/**
	 * Application logger; only getPropertyNamesFromID writes to it, when a storage read fails.
	 */
	protected static final Logger LOG = LogUtilities
			.getInstance().getApplicationLogger(
					DocumentModel.class);
	
	/**
	 * Default options, used when reading configuration tables, definitions and type-specific
	 * aspects.
	 */
	protected static final SerializationOptions SERIALIZATION_DEFAULT = new SerializationOptions();
	/**
	 * Persistence-mode options that also migrate passwords; used only by the pre-PPB read path.
	 */
	protected static final SerializationOptions SERIALIZATION_PSWD_MIGRATE = new SerializationOptions(SerializationOptions.ImportOption.MIGRATE_PASSWORDS, SerializationOptions.ModeOption.PERSISTENCE);


	/**
	 * Metadata container obtained from DocumentModelMetadataFactory; supplies the value builder
	 * and the property set for the entity type.
	 */
	protected DocumentModelMetadataContainer _metadataContainer;
	protected String _id;
	protected RootEntity _entity;
	protected IDocumentModelDriver _driver;
	/**
	 * Accumulates the properties added by the write methods; nothing reaches storage until
	 * toStorage builds it.
	 */
	protected ValueCollectionBuilder _propMap;
	protected BrilabexRelationshipTypes _entityType;
	/**
	 * The initial empty set is replaced in every constructor by the metadata property set for the
	 * entity type.
	 */
	protected Set<String> _propertyNames = new HashSet<String>();
	/**
	 * When true, readAspectsByBaseTypes takes aspect values straight from the passed map instead
	 * of querying the driver.
	 */
	private boolean buildModelInitialized;
	
	public IDocumentModelDriver getDriver() {
		return _driver;
	}
	
	public void setDriver(IDocumentModelDriver driver)
	{
		_driver = driver;
	}
	
	/**
	 * Leaves _entity null, so any method that touches the entity (toStorage, the write methods,
	 * buildModel) needs one of the other constructors.
	 */
	public DocumentModel(String id, BrilabexRelationshipTypes entityType) {
		_id = id;
		this._metadataContainer = DocumentModelMetadataFactory.getInstance().getContainer();
		this._propMap = this._metadataContainer.getValueCollectionBuilder(entityType);
		this._propertyNames = this._metadataContainer.getPropertySetForEntity(entityType);
		this._entityType = entityType;
	}
	/**
	 * 
	 * @param id: Used to set the entity ID, if it is not empty
	 * @param entityClass
	 * @throws Exception
	 */
	public DocumentModel(String id, Class<? extends RootEntity> entityClass) throws Exception {
		// newInstance needs an accessible no-argument constructor; any instantiation failure
		// propagates as the declared Exception.
		_entity = entityClass.newInstance();
		// An empty or null id keeps whatever ID the new instance has, but _id is still set to the
		// given value.
		if(StringUtilities.isNonEmpty(id))
			_entity.setID(id);
		_id = id;
		this._metadataContainer = DocumentModelMetadataFactory.getInstance().getContainer();
		this._propMap = this._metadataContainer.getValueCollectionBuilder(_entity.getEntityType());
		this._propertyNames = this._metadataContainer.getPropertySetForEntity(_entity.getEntityType());
		this._entityType = _entity.getEntityType();
	}
	
	public DocumentModel(String id, RootEntity entity) {
		// Loads metadata using the entity's own type, then attaches the entity and applies the id
		// only when it is non-empty.
		this(id, entity.getEntityType());
		_entity = entity;
		if(StringUtilities.isNonEmpty(id))
			_entity.setID(id);
	}
	
	public EntityValueCollection getValueCollection()
			throws Exception {
		// Asks the driver for this model's stored values, limited to the metadata property names;
		// the set is copied into a list for the driver call.
		return this._driver.fromStorage(getId(), new ArrayList<String>(this._propertyNames));
	}
	
	public String getId() {
		return _id;
	}
	
	public RootEntity getEntity() {
		return _entity;
	}

	public void readCollectionProperties(ValueCollection propertyMap, RootEntityCollection entity) throws Exception {
		// Collection properties read here consist of the owner only.
		this.readOwner(propertyMap, entity);
	}

	protected DocumentModel readNamedObject(ValueCollection propertyMap, INamedObject entity) throws Exception {
		if (propertyMap.containsKey("name")) {
			// The name is set whenever the key exists, even if the stored value is null.
			entity.setName(propertyMap.getStringValue("name"));
		}
		if (propertyMap.containsKey("description")) {
			String descriptionFromStorage = propertyMap.getStringValue("description");
			// A null stored description leaves the entity's current description in place.
			if (descriptionFromStorage != null) {
				entity.setDescription(descriptionFromStorage);
			}
		}
		return this;
	}

	protected DocumentModel readOwner(ValueCollection propertyMap, ISecurable entity) throws Exception {
		if (propertyMap.containsKey("owner")) {
			// The stored owner is JSON; User is passed as the default type for the reference.
			entity.setOwner(EntityReference.fromJSONWithDefault(JSONUtilities.getJSONObjectValue((propertyMap.get("owner")), true), BrilabexRelationshipTypes.User));
		}
		return this;
	}

	protected DocumentModel readVersion(ValueCollection propertyMap, RootEntity entity) throws Exception {
		if(propertyMap.containsKey("lastModifiedDate")) {
			if (propertyMap.containsKey("lastModifiedDate")) {
				// The stored value goes through the Joda DateTime constructor;
				// writeLastModifiedDate stores epoch milliseconds, which that constructor accepts.
				entity.setLastModifiedDate(new DateTime(propertyMap.getValue("lastModifiedDate")));
			} else {
				entity.setLastModifiedDate(DateTime.now());
				getDriver().setProperty(getId(), "lastModifiedDate", new IntegerPrimitive(entity.getLastModifiedDate().getMillis()));
			}
		}

		return this;
	}

	protected DocumentModel readTags(ValueCollection propertyMap, ITaggableObject entity) throws Exception {
		if (propertyMap.containsKey("tags")) {
			String sTags = propertyMap.getStringValue("tags");
			// A missing, null or empty tags string leaves the entity's tags untouched; otherwise
			// the string is parsed as a JSON array.
			if (StringUtilities.isNonEmpty(sTags))
				entity.setTags(TagCollection.fromJSON(JSONUtilities.readJSONArray(sTags)));
		}
		return this;
	}

	protected DocumentModel readDocumentation(ValueCollection propertyMap, RootEntity entity) throws Exception {
		if (propertyMap.containsKey("documentationContent")) {
			entity.setDocumentationContent(propertyMap.getStringValue("documentationContent"));
		}
		return this;
	}

	private DocumentModel readAspects(ValueCollection propertyMap, IAspectContainer entity) throws Exception {
		// Normal read: string base type, without password migration.
		this.readAspectsByBaseTypes(
				propertyMap,
				entity,
				BaseTypes.STRING,
				false);
		
		return this;
	}
	
	private DocumentModel readPrePPBMigratedAspects(ValueCollection propertyMap, IAspectContainer entity) throws Exception {
		// Same as readAspects, but with password migration, so type-specific aspects are converted
		// with SERIALIZATION_PSWD_MIGRATE.
		this.readAspectsByBaseTypes(
				propertyMap,
				entity,
				BaseTypes.STRING,
				true);
		
		return this;
	}
	
	
	private DocumentModel readAspectsByBaseTypes(ValueCollection propertyMap, IAspectContainer entity, BaseTypes baseType, boolean migratePrePPBPasswords) throws Exception{
		//Need to make sure this is back to a leagel state, just in case we had
		//a type exception when attempting to set an asspect property.
		entity.setAspects(new AspectCollection());
		
		// With the flag set, every key starting with "aspect" is copied with its raw value and no
		// type conversion.
		if (buildModelInitialized) {
			propertyMap.entrySet()
			.stream()
			.filter(entry -> entry.getKey().startsWith("aspect"))
			.forEach(e -> {
				// Element 1 of the split key is used as the aspect name under which the value is
				// stored.
				String aspect = Aspects.splitQualifiedName(e.getKey())[1];
				entity.getAspects().put(aspect, e.getValue());
			});
		} else {
			// Without the flag, the key list comes from storage rather than from propertyMap, so
			// one driver call is made per aspect key.
			Iterable<String> propNames = getDriver().getPropertyKeys(getId());
			for (String propName : propNames) {
				if (propName.startsWith("aspect")) {
					String aspect = Aspects.splitQualifiedName(propName)[1];
					// Type-specific aspects are read and converted with the caller's baseType
					// (STRING from both callers); the migrate flag only chooses the serialization
					// options.
					if (Aspects.isTypeSpecific(aspect)) {
						Object oValue = getDriver().getPropertyValue(getId(),propName,null,baseType);
						if(migratePrePPBPasswords) {
							entity.getAspects().put(aspect, BaseTypes.ConvertToPrimitive(oValue, baseType,SERIALIZATION_PSWD_MIGRATE));
						} else {
							entity.getAspects().put(aspect, BaseTypes.ConvertToPrimitive(oValue, baseType,SERIALIZATION_DEFAULT));
						}
					} else {
						// Other aspects use the type registered for that aspect name, converted
						// without explicit options.
						BaseTypes bt = Aspects.getAspectType(aspect);
						Object oValue = getDriver().getPropertyValue(getId(),propName,null,bt);
						entity.getAspects().put(aspect, BaseTypes.ConvertToPrimitive(oValue, bt));
					}
				}
			}			
		}
		return this;
		
	}

	protected DocumentModel readHomeMashup(ValueCollection propertyMap, RootEntity entity) throws Exception {
		// Unlike most readers, there is no containsKey check here; the entity always receives
		// whatever getStringValue returns.
		entity.setHomeMashup(propertyMap.getStringValue("homeMashup"));
		return this;
	}

	protected DocumentModel readConfigurationData(ValueCollection propertyMap, IConfigurableObject entity) throws Exception {
		// The entity's configuration data is always replaced: with an empty collection when the
		// key is missing or the JSON is null, otherwise with the parsed tables.
		ConfigurationTableCollection configurationData = new ConfigurationTableCollection();
		if (propertyMap.containsKey("configurationTables")) {
			JSONObject jsonContent = JSONUtilities.getJSONObjectValue((propertyMap.get("configurationTables")), false);
			if(jsonContent != null) {
				configurationData = ConfigurationTableCollection.fromJSON(jsonContent, SERIALIZATION_DEFAULT);
			}
		}
		entity.setConfigurationData(configurationData);
		return this;
	}
	
	protected DocumentModel readMigratedConfigurationData(ValueCollection propertyMap, IConfigurableObject entity, SerializationOptions options) throws Exception {
		// Same as readConfigurationData, except the caller picks the SerializationOptions used for
		// parsing.
		ConfigurationTableCollection configurationData = new ConfigurationTableCollection();
		if (propertyMap.containsKey("configurationTables")) {
			JSONObject jsonContent = JSONUtilities.getJSONObjectValue((propertyMap.get("configurationTables")), false);
			if(jsonContent != null) {
				configurationData = ConfigurationTableCollection.fromJSON(jsonContent, options);
			}
		}
		entity.setConfigurationData(configurationData);
		return this;
	}

	protected DocumentModel readConfigurationTableDefinition(ValueCollection propertyMap, IConfigurableObject entity) throws Exception {
		// Always replaces the definitions; falls back to an empty collection when there is nothing
		// to parse.
		ConfigurationTableDefinitionCollection configurationTableDefinition = new ConfigurationTableDefinitionCollection();
		if (propertyMap.containsKey("configurationTableDefinitions")) {
			JSONObject jsonContent = JSONUtilities.getJSONObjectValue((propertyMap.get("configurationTableDefinitions")), false);
			if(jsonContent != null) {
				configurationTableDefinition = ConfigurationTableDefinitionCollection.fromJSON(jsonContent, SERIALIZATION_DEFAULT);
			}
		}
		entity.setConfigurationTableDefinitions(configurationTableDefinition);
		return this;
	}

	protected DocumentModel readProject(ValueCollection propertyMap, RootEntity entity) throws Exception {
		// No presence check, as in readHomeMashup.
		entity.setProjectName(propertyMap.getStringValue("projectName"));

		return this;
	}

	public RootEntity getEntityObject() throws Exception {return _entity;}
	public DocumentModel readEntity() throws Exception{return this;}
	public DocumentModel buildModel(EntityValueCollection propertyMap, boolean buildModel) throws Exception{
		// Copies the stored entity id from the map into the entity's reference key.
		_entity.setReferenceKey(propertyMap.getEntityId());
		return this;
	}

	public DocumentModel buildPrePPBMigratedModel(EntityValueCollection propertymap,boolean buildModel) throws Exception {
		// Delegates unchanged to buildModel.
		return buildModel(propertymap, buildModel);
	}
	
	public DocumentModel writeEntity() throws Exception {return this;}
	public boolean entityExists() throws Exception{ return _driver.entityExists(_id);}
	
	/**
	 * Persists the value collection of the entity to storage
	 */
	public DocumentModel toStorage() throws Exception{
		// Stores what the write methods put into _propMap, so a write such as writeRootEntity must
		// run first. The driver returns the ID to use (for example one newly assigned to a new
		// entity), and both the entity and _id adopt it.
		EntityIdTuple ids = this._driver.toStorage(getId(), this._entity.getEntityType(), this._propMap.build());
		this._entity.setID(ids.getID());
		this._entity.setReferenceKey(ids.getReferentialID());
		this._id = ids.getID();
		return this;
	}

	
	public void writeRootEntity() throws Exception {		
		// The numeric type code is written first. The remaining steps both mutate the entity
		// (timestamp, owner fallback, cleared changes and avatar) and can fail partway;
		// writeModelTags, for example, throws on an unknown vocabulary outside an import.
		_propMap.add("type", new IntegerPrimitive(_entity.getEntityType().code()));
		writeLastModifiedDate(_entity);
		writeName(_entity);
		writeOwner(_entity);
		writeDocumentation(_entity);
		writeAspects(_entity);
		writeHomeMashup(_entity);
		writeConfigurationChanges(_entity);
		writeAvatar(_entity);
		writeModelTags();
		writeTenantId(_entity);
		writeProject(_entity);
		writeConfigurationTableDefinition();
		writeConfigurationData();
	}
	
	public DocumentModel writeLastModifiedDate(RootEntity entity) throws Exception {
		// Stamps the entity with the current time and stores it as epoch milliseconds, the form
		// readVersion turns back into a DateTime.
		entity.setLastModifiedDate(DateTime.now());
		_propMap.add("lastModifiedDate", entity.getLastModifiedDate().getMillis());
		return this;
	}

		
	public DocumentModel writeName(RootEntity entity) throws Exception {
		_propMap.add("name", entity.getName());
		_propMap.add("description", entity.getDescription());
		return this;
	}

	public DocumentModel writeOwner(ISecurable entity) throws Exception {
		// An owner counts as missing if it is null, has an empty name or has type Unknown. The
		// replacement is the thread's owner for created entities, then the security context, then
		// a superuser context.
		if(entity.getOwner() == null || StringUtilities.isNullOrEmpty(entity.getOwner().getName()) || entity.getOwner().getType() == BrilabexRelationshipTypes.Unknown) {
			EntityReference principal = ThreadLocalContext.getOwnerOfBeingCreatedEntities();
			if(principal == null) {
				principal = ThreadLocalContext.getSecurityContext();
				if(principal == null)
					principal = SecurityContext.createSuperUserContext();
			}
			entity.setOwner(principal);
		}
		// The owner is stored as a JSON string, which readOwner parses back.
		_propMap.add("owner", JSONUtilities.writeJSON(entity.getOwner().toJSON()));
		return this;

	}

	public DocumentModel writeDocumentation(RootEntity entity) throws Exception {
		_propMap.add("documentationContent", entity.getDocumentationContent());
		return this;
	}

	public DocumentModel writeAspects(IAspectContainer entity) throws Exception {
		AspectCollection aspects = entity.getAspects();
		for(String aspectName : aspects.keySet()){
			// Each aspect gets a qualified key built with the "aspect" prefix, so the aspect
			// readers can find it through startsWith("aspect").
			String aspectNameString = Aspects.createQualifiedName("aspect", aspectName);
			IPrimitiveType<?, ?> primitive = aspects.getPrimitive(aspectName);
			_propMap.add(aspectNameString, primitive);
		}
		return this;
	}

	public DocumentModel writeHomeMashup(RootEntity entity) throws Exception {
		_propMap.add("homeMashup", entity.getHomeMashup());
		return this;
	}

	public DocumentModel writeConfigurationChanges(RootEntity entity) throws Exception {
		// Writes only when changes are pending. Stored changes are loaded, the pending ones are
		// merged in, the pending list is cleared, and the combined array is written; with nothing
		// pending, no key is added.
		if(CollectionUtilities.isNonEmpty(entity.getPendingConfigurationChanges())) {			
			ConfigurationChangeCollection changes = entity.loadConfigurationChanges();
			changes.mergeChanges(entity.getPendingConfigurationChanges());
			entity.clearConfigurationChanges();
			_propMap.add("configurationChanges", JSONUtilities.writeJSONArray(changes.toJSON()));
		}
		
		return this;

	}

	public DocumentModel writeAvatar(IAvatar entity) throws Exception {
		_propMap.add("avatar", entity.getImportedAvatar());
		// The imported avatar is cleared as soon as it is queued, so a later write queues whatever
		// getImportedAvatar returns after the clear.
		entity.clearImportedAvatar();
		return this;

	}

	public DocumentModel writeModelTags() throws Exception {
		// Vocabulary checks and the driver tag write happen only once the model has an id, but the
		// tags JSON is added to _propMap either way.
		if(_id != null){
			for(TagLink tag : _entity.getTags()) {
				if(!_driver.modelTagVocabularyExists(tag.getVocabulary())) {
					if(ThreadLocalContext.isImportActive()) {
						// Skips creation when the entity being saved is itself the vocabulary. For
						// example, a ModelTagVocabulary entity named "Colors" carrying a tag from
						// vocabulary "Colors" does not create another "Colors".
						if(isVocabularyUpdated(_entity.getName(), _entity.getEntityType().code(), tag)) {
							continue;
						}
						Vocabulary vocabulary = new Vocabulary();
						vocabulary.setName(tag.getVocabulary());
						vocabulary.setDynamic(true);
						vocabulary.setVocabularyType(RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary);
						// During an import, a missing vocabulary is created as a dynamic model tag
						// vocabulary before the tags are written.
						ModelTagManager.getInstance().createEntity(vocabulary, "Automatic Creation on Import", true);
						vocabulary.initializeEntity(ContextType.NONE);
					}
					else {
						// Outside an import, an unknown vocabulary aborts the write.
						throw new Exception("Vocabulary " + tag.getVocabulary() + " not found");
					}
				}
			}
			_driver.writeModelTags(_id, _entity.getTags());
		}

		_propMap.add("tags", JSONUtilities.writeJSONArray(_entity.getTags().toJSON()));
		return this;	
	}
	
	private static boolean isVocabularyUpdated(String entityName, int entityType, TagLink tag) { 
		//If the vocabulary name and entity name are the same, we check if type of entity is model tag vocabulary type. If its true we ignore.
		return entityName != null && entityName.equals(tag.getVocabulary()) && RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary.code() == entityType;
	}
	
	public DocumentModel writeConfigurationData() throws Exception {
		// Fresh default options, unlike the definitions below, which are serialized in EXPORT
		// mode.
		SerializationOptions options = new SerializationOptions();
		_propMap.add("configurationTables", JSONUtilities.writeJSON(_entity.getConfigurationData().toJSON(options)));
		return this;
	}
	
	public DocumentModel writeConfigurationTableDefinition() throws Exception {
		// Definitions are serialized with EXPORT-mode options, while the configuration data above
		// uses default options.
		_propMap.add("configurationTableDefinitions", JSONUtilities.writeJSON(_entity.getConfigurationTableDefinitions().toJSON(new SerializationOptions(SerializationOptions.ModeOption.EXPORT))));
		return this;
	}
	
	public DocumentModel writeTenantId(RootEntity entity) throws Exception {
		_propMap.add("tenantId", entity.getTenantId());
		return this;
	}
	
	public DocumentModel writeProject(RootEntity entity) throws Exception {
		_propMap.add("projectName", entity.getProjectName());
		return this;
	}
	
	public ArrayList<String> getPropertyNamesFromID(String id) {
		try {
			// Reads the keys of this model's own stored values via getId(); the id argument
			// appears only in the warning message.
			ValueCollection map = getValueCollection();			
			return new ArrayList<String>(map.keySet());			 
		} catch (Exception e) {
			// Any failure is logged and yields an empty list instead of an exception.
			LOG.warn("Unable to get property name from " + id, e);
			return new ArrayList<String>();			 
		}
	}

	/**
	 * Fixed read order, mirroring writeRootEntity. Aspects are reset and reloaded, and
	 * configuration data and definitions are always replaced.
	 */
	public final void readRootEntityProperties(ValueCollection propertyMap, RootEntity entity) throws Exception {
		readNamedObject(propertyMap, entity);
		readOwner(propertyMap, entity);
		readVersion(propertyMap, entity);
		readTags(propertyMap, entity);
		readDocumentation(propertyMap, entity);
		readAspects(propertyMap, entity);
		readHomeMashup(propertyMap, entity);
		readProject(propertyMap, entity);
		readConfigurationTableDefinition(propertyMap, entity);
		readConfigurationData(propertyMap, entity);
	}
	
	/**
	 * Differs from readRootEntityProperties only in the aspect and configuration-data steps, which
	 * use password-migrating options.
	 */
	public final void readPrePPBMigratedRootEntityProperties(ValueCollection propertyMap, RootEntity entity) throws Exception {
		readNamedObject(propertyMap, entity);
		readOwner(propertyMap, entity);
		readVersion(propertyMap, entity);
		readTags(propertyMap, entity);
		readDocumentation(propertyMap, entity);
		readPrePPBMigratedAspects(propertyMap, entity);
		readHomeMashup(propertyMap, entity);
		readProject(propertyMap, entity);
		readConfigurationTableDefinition(propertyMap, entity);
		readMigratedConfigurationData(propertyMap, entity, SERIALIZATION_PSWD_MIGRATE);
	}
	
	protected void deleteFromStorage(String id) throws Exception {
		// Deletes by the given id, not by _id, through the current driver.
		getDriver().deleteFromStorage(id);
	}
	
	public boolean isBuildModelInitialized() {
		return buildModelInitialized;
	}
	
	public void setBuildModelInitialized(boolean buildModelInitialized) {
		// Set this before reading if propertyMap already holds the aspect values, so no per-key
		// driver lookups are made.
		this.buildModelInitialized = buildModelInitialized;
	}
}
