package com.brilabex.persistence.documentmodel;

import com.brilabex.entities.RootEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Contains functionality to support reading and writing of RootEntity values to the IDocumentModelDriver
 */
public class BasePersistenceDocumentModelProvider<T> {

	/**
	 * Contains information needed to read/write entities to a document model database
	 */
	private IDocumentModelDriver _driver = null;

	/**
	 * Provide document model metadata to this provider
	 */
	private DocumentModelMetadataContainer _container;
	
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(
			BasePersistenceDocumentModelProvider.class);
	
	private Class<T> classType;
	
	/**
	 * Constructor for the DocumentModelProvider
	 * @param driver the document model driver used by this provider
	 */
	public BasePersistenceDocumentModelProvider(IDocumentModelDriver driver) {
		_driver = driver;
		// At this point _container has not been assigned yet, so the shared metadata container is
		// always taken from the factory here.
		if(_container == null)
			_container = DocumentModelMetadataFactory.getInstance().getContainer();
		
		if(_logger.isDebugEnabled()) {
			_logger.debug("Initializing of BasePersistenceFactory finished");
		}
		
		try {
			// T is resolved only when the runtime class directly extends a parameterized type. For
			// example, BlogDocumentModelProvider extends
			// RootEntityDocumentModelProvider<BlogThing>, which gives BlogThing. A subclass of a
			// raw type, such as VocabularyDocumentModelProvider, leaves classType null.
			if(getClass().getGenericSuperclass() instanceof ParameterizedType) {
				classType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];	
			}
			else {
				if(_logger.isDebugEnabled()) {
					_logger.debug("Super class is {}", getClass().getGenericSuperclass().getTypeName());
				}
			}
			
		}
		catch(Exception setClassTypeError) {
			// Failures are logged only at debug level and leave classType null. A type argument
			// that is not a concrete Class ends up here.
			_logger.debug("error while setting classType {}", setClassTypeError.getMessage());
		}		
	}
	
	public Class<T> getClassType() {
		return this.classType;
	}
	
	/**
	 * Lets subclasses whose direct superclass is not parameterized supply T, which
	 * createDocumentModelFromValueCollection depends on.
	 */
	public void setClassType(Class<T> classType) {
		this.classType = classType;
	}
	
	/**
	 * Maps each entity type to its document model constructor. Every type passed to
	 * getDocumentModel(String, RootEntity) needs an entry: get returns null for an unmapped type,
	 * and apply then throws NullPointerException.
	 */
	private static Map<BrilabexRelationshipTypes, BiFunction<String,RootEntity,DocumentModel>> documentModelFactoryMap = new HashMap<BrilabexRelationshipTypes, BiFunction<String,RootEntity,DocumentModel>>();
	static {
		documentModelFactoryMap.put(BrilabexRelationshipTypes.ApplicationKey, 				ApplicationKeyDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.Authenticator, 				AuthenticatorDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.Dashboard, 					DashboardDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.DataShape, 					DataShapeDocumentModel::new);
		// DataTable entities share the DataThing document model.
		documentModelFactoryMap.put(BrilabexRelationshipTypes.DataTable, 					DataThingDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.DirectoryService, 			DirectoryServiceDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.ExtensionPackage, 			ExtensionPackageDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.Group, 						GroupDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.LocalizationTable, 			LocalizationTableDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.Log, 						LogDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.Mashup, 						MashupDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.MediaEntity, 				MediaEntityDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.Menu, 						MenuDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.Network, 					NetworkDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.Organization,				OrganizationDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.PersistenceProvider, 		PersistenceProviderDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.PersistenceProviderPackage, 	PersistenceProviderPackageDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.Resource, 					ResourceDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.ScriptFunctionLibrary, 		ScriptFunctionLibraryDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.StateDefinition,				StateDefinitionDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.StyleDefinition, 			StyleDefinitionDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.StyleTheme, 					StyleThemeDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.Subsystem,					SubsystemDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.Thing, 						ThingDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.ThingPackage,				ThingPackageDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.ThingShape, 					ThingShapeDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.ThingTemplate, 				ThingTemplateDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.User, 						UserDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.ModelTagVocabulary, 			ModelTagVocabularyDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.DataTagVocabulary, 			DataTagVocabularyDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.Widget, 						WidgetDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.Project, 					ProjectDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.NotificationDefinition, 		NotificationDefinitionDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.NotificationContent, 		NotificationContentDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.DataAnalysisDefinition, 		DataAnalysisDefinitionDocumentModel::new);
		documentModelFactoryMap.put(BrilabexRelationshipTypes.ThingGroup, 					ThingGroupDocumentModel::new);
	
	}

	/**
	 * The model type comes from entityClass. The stored className only decides which entity class
	 * is handed to that model.
	 */
	public DocumentModel getDocumentModel(String id, Class<? extends RootEntity> entityClass) {
		Class<? extends RootEntity> propertyMapClass = getEntityClass(id, entityClass);
		DocumentModel model = createDocumentModel(id, entityClass, propertyMapClass);
		model.setDriver(_driver);
		return model;
	}
	
	/**
	 * Builds the model from the registry and the live entity, without reflection.
	 */
	public DocumentModel getDocumentModel(String id, RootEntity entity) {
		BrilabexRelationshipTypes type = entity.getEntityType();
		DocumentModel model = documentModelFactoryMap.get(type).apply(id, entity);
		model.setDriver(_driver);
		return model;
	}
	
	public DocumentModel getDocumentModel(RootEntity entity) {
		// The document is keyed by the entity's own ID.
		return getDocumentModel(entity.getID(), entity);
	}
	
	/**
	 * Will delete the entity from the persistence store
	 * @param entity
	 */
	public void deleteFromStorage(T entity) throws Exception {
		// NOTE: should be overridden in child classes if data needs to be deleted within data store
	}

	public T fromStorage(String name) throws Exception {
		//NOTE: should be overridden in child classes if it pulling entities from persistence store is supported
		return null;
	}	
	
	public String toStorage(T entity) throws Exception {
		//NOTE: should be overridden in child classes if writing entities to persistence store is supported
		return null;
	}
	
	public IDocumentModelDriver getDriver() {
		return _driver;
	}

	public boolean entityExists(String id) throws Exception {
		return getDriver().entityExists(id);
	}
	
	/**
	 * Utility method to get an entity class from a metadata class name, defaults to the passed in class type
	 * @param id
	 * @param entityClass
	 * @return the stored entity class, or entityClass if none can be resolved
	 */
	public Class<? extends RootEntity> getEntityClass(String id, Class<? extends RootEntity> entityClass) {
		
		//First read the class name
		try {
			// Any failure, including a class name that cannot be loaded, falls back to entityClass
			// and is logged as a warning.
			String className = (String) getDriver().getPropertyValue(id, "className", entityClass.getName(), BaseTypes.STRING);
			if (className == null) {
				return entityClass;
			}
			return (Class<? extends RootEntity>) Class.forName(className);
		} catch (Exception e) {
			_logger.warn("Unable to get entity class by " + id + " for " + entityClass.getName(), e);
			return entityClass;
		}
	}
	
	public DocumentModel createDocumentModelFromValueCollection(String id, ValueCollection valueCollection) {
		// classType must already be set, either resolved in the constructor or through
		// setClassType.
		Class <? extends RootEntity> rootEntityClass = (Class <? extends RootEntity>) getClassType();
		Class <? extends RootEntity> propertyMapClass = getEntityClassFromValueCollection(valueCollection, rootEntityClass);
		
		return createDocumentModel(id, rootEntityClass, propertyMapClass);
	}
	
	/**
	 * Utility method to get an entity class from a metadata class name, defaults to the passed in class type
	 * @param valueCollection
	 * @param entityClass
	 * @return the stored entity class, or entityClass if none can be resolved
	 */
	public Class<? extends RootEntity> getEntityClassFromValueCollection(ValueCollection valueCollection, Class<? extends RootEntity> entityClass) {
		
		//First read the class name
		String className = valueCollection.getStringValue("className");
		try {
			// Null, empty and whitespace-only class names all fall back to entityClass.
			if (!StringUtils.isNotBlank(className)) {
				return entityClass;
			}

			return (Class<? extends RootEntity>) Class.forName(className);
		}
		catch(ClassNotFoundException cex) {
			// Appends the cause's message so the warning shows both.
			StringBuilder exceptionMessage = new StringBuilder(cex.getMessage());
			if(cex.getCause() != null) {
				exceptionMessage.append(", ").append(cex.getCause().getMessage());
			}
			_logger.warn("Unable to get entity class for {} {}", className, exceptionMessage.toString(), cex);
			return entityClass;
		}
	}
	
	public DocumentModel createDocumentModel(String id, Class<? extends RootEntity> modelClass, Class<? extends RootEntity> entityClass) {
		// The model class is found by naming convention. A modelClass named Dashboard resolves to
		// com.brilabex.persistence.documentmodel.DashboardDocumentModel, which must have a public
		// (String, Class) constructor.
		String className = "com.brilabex.persistence.documentmodel." + modelClass.getSimpleName() + "DocumentModel";
		
		try {
			// modelClass picks the model type; the possibly more specific entityClass is what the
			// model is built with.
			return (DocumentModel) Class.forName(className).getConstructor(String.class, Class.class).newInstance(id, entityClass);
		}
		catch(InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | ClassNotFoundException ex) {
			StringBuilder exceptionMessage = new StringBuilder(ex.getMessage());
			if(ex.getCause() != null) {
				exceptionMessage.append(", ").append(ex.getCause().getMessage());
			}
			_logger.warn("Unable to get entity class for {} {}", className, exceptionMessage.toString(), ex);
			// Every reflective failure ends with a warning and a null result.
			return null;
		}
	}
}
