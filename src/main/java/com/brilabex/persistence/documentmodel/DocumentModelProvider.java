/*
 * Builds one document-model provider per kind of stored entity and hands them out through the
 * IModelProviderFactory getters. Every provider shares one driver: the driver passed to the
 * constructor, wrapped in a LoggingDocumentModelDriver, so all document access from these
 * providers goes through that wrapper. Most providers are created eagerly in the constructor, and
 * each getter returns that same instance on every call. Root entity collection providers are
 * created lazily and cached per pair of collection and entity type. The system information
 * provider is rebuilt on each call. getRootEntityModelProvider maps a relationship type onto the
 * same eagerly built instances, or null.
 */
package com.brilabex.persistence.documentmodel;

import com.brilabex.collaboration.blogs.BlogThing;
import com.brilabex.collaboration.wikis.WikiThing;
import com.brilabex.persistence.provider.IApplicationKeyModelProvider;
import com.brilabex.persistence.provider.IAuthenticatorModelProvider;
import com.brilabex.persistence.provider.ICollaborationModelProvider;
import com.brilabex.persistence.provider.IDataAnalysisDefinitionModelProvider;
import com.brilabex.persistence.provider.IDashboardModelProvider;
import com.brilabex.persistence.provider.IDataShapeModelProvider;
import com.brilabex.persistence.provider.IDataTableModelProvider;
import com.brilabex.persistence.provider.IDirectoryServiceModelProvider;
import com.brilabex.persistence.provider.IEntityDocumentModelProvider;
import com.brilabex.persistence.provider.IExtensionPackageModelProvider;
import com.brilabex.persistence.provider.IFileTransferModelProvider;
import com.brilabex.persistence.provider.IFileTransferOfflineQueueModelProvider;
import com.brilabex.persistence.provider.IGroupModelProvider;
import com.brilabex.persistence.provider.ILocalizationTableModelProvider;
import com.brilabex.persistence.provider.ILogModelProvider;
import com.brilabex.persistence.provider.IMashupModelProvider;
import com.brilabex.persistence.provider.IMediaEntityModelProvider;
import com.brilabex.persistence.provider.IMenuModelProvider;
import com.brilabex.persistence.provider.IModelProviderFactory;
import com.brilabex.persistence.provider.INetworkModelProvider;
import com.brilabex.persistence.provider.INotificationContentModelProvider;
import com.brilabex.persistence.provider.INotificationDefinitionModelProvider;
import com.brilabex.persistence.provider.IOrganizationModelProvider;
import com.brilabex.persistence.provider.IPersistenceProviderModelProvider;
import com.brilabex.persistence.provider.IPersistenceProviderPackageModelProvider;
import com.brilabex.persistence.provider.IProjectModelProvider;
import com.brilabex.persistence.provider.IResourceModelProvider;
import com.brilabex.persistence.provider.IRootEntityCollectionModelProvider;
import com.brilabex.persistence.provider.IRootEntityModelProvider;
import com.brilabex.persistence.provider.IScriptFunctionLibraryModelProvider;
import com.brilabex.persistence.provider.IStateDefinitionModelProvider;
import com.brilabex.persistence.provider.IStreamModelProvider;
import com.brilabex.persistence.provider.IStyleDefinitionModelProvider;
import com.brilabex.persistence.provider.IStyleThemeModelProvider;
import com.brilabex.persistence.provider.ISubsystemModelProvider;
import com.brilabex.persistence.provider.ISystemInformationModelProvider;
import com.brilabex.persistence.provider.IThingGroupMembersModelProvider;
import com.brilabex.persistence.provider.IThingGroupModelProvider;
import com.brilabex.persistence.provider.IThingModelProvider;
import com.brilabex.persistence.provider.IThingPackageModelProvider;
import com.brilabex.persistence.provider.IThingShapeModelProvider;
import com.brilabex.persistence.provider.IThingTemplateModelProvider;
import com.brilabex.persistence.provider.IUserModelProvider;
import com.brilabex.persistence.provider.IVocabularyModelProvider;
import com.brilabex.persistence.provider.IWidgetModelProvider;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.thinggroups.ThingGroupDocumentModelProvider;
import com.brilabex.thinggroups.ThingGroupMembersDocumentModelProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no per-call state besides the collection-provider cache, so callers can keep the returned
 * providers and rely on getting the same object back from later calls.
 */
public class DocumentModelProvider implements IModelProviderFactory
{
	/**
	 * Cache of collection providers keyed by collectionType.name() + "-" + entityType.name().
	 * Entries are added on first request and never removed. Reads and writes happen without any
	 * locking.
	 */
	private Map<String,RootEntityCollectionDocumentModelProvider> rootEntityCollectionFactoryMap = new HashMap<String, RootEntityCollectionDocumentModelProvider>();
	private ApplicationKeyDocumentModelProvider _applicationKeyFactory;
	private ThingShapeDocumentModelProvider _thingShapeFactory;
	private ThingTemplateDocumentModelProvider _thingTemplateFactory;
	private ThingDocumentModelProvider _thingFactory;
	private DataShapeDocumentModelProvider _dataShapeFactory;
	private NetworkDocumentModelProvider _networkFactory;
	private PersistenceProviderDocumentModelProvider _persistenceProviderFactory;
	private PersistenceProviderPackageDocumentModelProvider _persistenceProviderPackageFactory;
	private MashupDocumentModelProvider _mashupFactory;
	private DashboardDocumentModelProvider _dashboardFactory;
	private MenuDocumentModelProvider _menuFactory;
	private MediaEntityDocumentModelProvider _mediaEntityFactory;
	private StyleDefinitionDocumentModelProvider _styleDefinitionFactory;
	private StyleThemeDocumentModelProvider _styleThemeFactory;
	private StateDefinitionDocumentModelProvider _stateDefinitionFactory;
	private UserDocumentModelProvider _userFactory;
	/**
	 * One instance serves as both the data table provider and the stream provider, and is also the
	 * DataTable entry in getRootEntityModelProvider.
	 */
	private DataThingDocumentModelProvider _dataThingFactory;
	private GroupDocumentModelProvider _groupFactory;
	private OrganizationDocumentModelProvider _organizationFactory;
	private DirectoryServiceDocumentModelProvider _directoryServiceFactory;
	private LocalizationTableDocumentModelProvider _localizationTableFactory;
	private LogDocumentModelProvider _logFactory;
	private SubsystemDocumentModelProvider _subsystemFactory;
	private ResourceDocumentModelProvider _resourceFactory;
	private AuthenticatorDocumentModelProvider _authenticatorFactory;
	private WidgetDocumentModelProvider _widgetFactory;
	/**
	 * The model tag and data tag vocabulary providers are separate objects, even though both are
	 * exposed as IVocabularyModelProvider.
	 */
	private ModelTagVocabularyDocumentModelProvider _modelTagVocabularyFactory;
	private DataTagVocabularyDocumentModelProvider _dataTagVocabularyFactory;

	private ExtensionPackageDocumentModelProvider _extensionPackageFactory;
	private ThingPackageDocumentModelProvider _thingPackageFactory;
	private ScriptFunctionLibraryDocumentModelProvider _scriptFunctionLibraryFactory;
	private EntityDocumentModelProvider _entityDocumentModelProvider;
	private WikiDocumentModelProvider _wikiDocumentModelProvider;
	private BlogDocumentModelProvider _blogDocumentModelProvider;
	private FileTransferDocumentModelProvider _fileTransferDocumentModelProvider;
	private ProjectDocumentModelProvider _projectFactory;
	private NotificationDefinitionDocumentModelProvider 	_notificationModelProvider;
	private NotificationContentDocumentModelProvider 		_notifContentModelProvider;
	private DataAnalysisDefinitionDocumentModelProvider _dataAnalysisDefinitionModelProvider;

    /**
     * The shared driver given to every provider. It holds null only until the constructor's first
     * statement assigns the logging wrapper.
     */
    private IDocumentModelDriver _driver = null;

	private FileTransferOfflineQueueDocumentModelProvider _fileTransferOfflineQueueDocumentModelProvider;
    private ThingGroupDocumentModelProvider _thingGroupModelProvider;
    private ThingGroupMembersDocumentModelProvider _thingGroupMembersModelProvider;

    /**
     * The driver argument is never used directly after wrapping. Every provider, including
     * collection providers created later, receives the wrapping driver instead.
     */
    public DocumentModelProvider(IDocumentModelDriver driver) 
	{
        /**Create a new driver that wraps the provided driver and can produce logs for the docdb
         */
        _driver = new LoggingDocumentModelDriver(driver);

		// These constructions must stay after the assignment of _driver. Moving any of them above
		// it would hand that provider a null driver.
		_applicationKeyFactory = new ApplicationKeyDocumentModelProvider(_driver);
		_thingShapeFactory = new ThingShapeDocumentModelProvider(_driver);
		_thingTemplateFactory = new ThingTemplateDocumentModelProvider(_driver);
		_thingFactory =  new ThingDocumentModelProvider(_driver);
		_dataShapeFactory = new DataShapeDocumentModelProvider(_driver);
		_networkFactory = new NetworkDocumentModelProvider(_driver);
		_persistenceProviderFactory = new PersistenceProviderDocumentModelProvider(_driver);
        _persistenceProviderPackageFactory = new PersistenceProviderPackageDocumentModelProvider(_driver);
		_mashupFactory = new MashupDocumentModelProvider(_driver);
		_dashboardFactory = new DashboardDocumentModelProvider(_driver);
		_menuFactory = new MenuDocumentModelProvider(_driver);
		_mediaEntityFactory = new MediaEntityDocumentModelProvider(_driver);
		_styleDefinitionFactory = new StyleDefinitionDocumentModelProvider(_driver);
		_styleThemeFactory = new StyleThemeDocumentModelProvider(_driver);
		_stateDefinitionFactory = new StateDefinitionDocumentModelProvider(_driver);
		_dataThingFactory = new DataThingDocumentModelProvider(_driver);
		_userFactory = new UserDocumentModelProvider(_driver);
		_groupFactory = new GroupDocumentModelProvider(_driver);
		_organizationFactory = new OrganizationDocumentModelProvider(_driver);
		_directoryServiceFactory = new DirectoryServiceDocumentModelProvider(_driver);
		_localizationTableFactory = new LocalizationTableDocumentModelProvider(_driver);
		_logFactory = new LogDocumentModelProvider(_driver);
		_subsystemFactory = new SubsystemDocumentModelProvider(_driver);
		_resourceFactory = new ResourceDocumentModelProvider(_driver);
		_authenticatorFactory = new AuthenticatorDocumentModelProvider(_driver);
		_widgetFactory = new WidgetDocumentModelProvider(_driver);
		_dataTagVocabularyFactory = new DataTagVocabularyDocumentModelProvider(_driver);
		_modelTagVocabularyFactory = new ModelTagVocabularyDocumentModelProvider(_driver);
		_extensionPackageFactory = new ExtensionPackageDocumentModelProvider(_driver);
		_thingPackageFactory = new ThingPackageDocumentModelProvider(_driver);
		_scriptFunctionLibraryFactory = new ScriptFunctionLibraryDocumentModelProvider(_driver);
		_scriptFunctionLibraryFactory = new ScriptFunctionLibraryDocumentModelProvider(_driver);
		_entityDocumentModelProvider = new EntityDocumentModelProvider(_driver);
		_wikiDocumentModelProvider = new WikiDocumentModelProvider(_driver);
        _blogDocumentModelProvider = new BlogDocumentModelProvider(_driver);
        _fileTransferDocumentModelProvider = new FileTransferDocumentModelProvider(_driver);
		_projectFactory = new ProjectDocumentModelProvider(_driver);
		_fileTransferOfflineQueueDocumentModelProvider = new FileTransferOfflineQueueDocumentModelProvider(_driver);
		_notificationModelProvider = new NotificationDefinitionDocumentModelProvider(_driver);
		_notifContentModelProvider = new NotificationContentDocumentModelProvider(_driver);
		_dataAnalysisDefinitionModelProvider = new DataAnalysisDefinitionDocumentModelProvider(_driver);
		// The thing group and thing group members providers come from the thinggroups package but
		// are built with the same wrapped driver as the rest.
		_thingGroupModelProvider = new ThingGroupDocumentModelProvider(_driver);
        _thingGroupMembersModelProvider = new ThingGroupMembersDocumentModelProvider(_driver);
	}

	public IApplicationKeyModelProvider getApplicationKeyModelProvider()
	{
		return _applicationKeyFactory;
	}

	public IThingShapeModelProvider getThingShapeModelProvider()
	{
		return _thingShapeFactory;
	}

	/**
	 * Returns a cached collection provider when one exists for this pair of types, otherwise
	 * builds one on the shared driver, stores it and returns it. Repeated calls with the same pair
	 * therefore get the same instance.
	 */
	public IRootEntityCollectionModelProvider getRootEntityCollectionModelProvider(RelationshipTypes.BrilabexRelationshipTypes collectionType, RelationshipTypes.BrilabexRelationshipTypes entityType)
	{
		// The key is built from enum names, so the order of the two types matters. For example,
		// collectionType ThingTemplate with entityType Thing gives "ThingTemplate-Thing", while
		// the reverse pair gives "Thing-ThingTemplate" and a separate provider.
		String key = collectionType.name() + "-" + entityType.name();
		// This check and the put below are not one atomic step. Two callers racing on a new pair
		// could each build a provider, with the later put replacing the earlier one.
		if(rootEntityCollectionFactoryMap.containsKey(key))
			return rootEntityCollectionFactoryMap.get(key);
		
		// The provider keeps both types, so the same key always maps to a provider for exactly
		// that pair.
		RootEntityCollectionDocumentModelProvider ref = new RootEntityCollectionDocumentModelProvider(collectionType, entityType, _driver);
		rootEntityCollectionFactoryMap.put(key, ref);
		return ref;
	}

	public IThingTemplateModelProvider getThingTemplateModelProvider()
	{
		return _thingTemplateFactory;
	}

	public IThingModelProvider getThingModelProvider()
	{
		return _thingFactory;
	}

	public IDataShapeModelProvider getDataShapeModelProvider()
	{
		return _dataShapeFactory;
	}

	public INetworkModelProvider getNetworkModelProvider()
	{
		return _networkFactory;
	}

	public IPersistenceProviderModelProvider getPersistenceProviderModelProvider()
	{
		return _persistenceProviderFactory;
	}

    public IPersistenceProviderPackageModelProvider getPersistenceProviderPackageModelProvider() {
        return _persistenceProviderPackageFactory;
    }

	public IMashupModelProvider getMashupModelProvider()
	{
		return _mashupFactory;
	}

	public IDashboardModelProvider getDashboardModelProvider()
	{
		return _dashboardFactory;
	}

	public IMenuModelProvider getMenuModelProvider()
	{
		return _menuFactory;
	}

	public IMediaEntityModelProvider getMediaEntityModelProvider()
	{
		return _mediaEntityFactory;
	}

	public IStyleDefinitionModelProvider getStyleDefinitionModelProvider()
	{
		return _styleDefinitionFactory;
	}

	public IStyleThemeModelProvider getStyleThemeModelProvider()
	{
		return _styleThemeFactory;
	}

	public IStateDefinitionModelProvider getStateDefinitionModelProvider()
	{
		return _stateDefinitionFactory;
	}

	/**
	 * Returns the same object as getStreamModelProvider, seen through the data table interface.
	 */
	public IDataTableModelProvider getDataTableModelProvider()
	{
		return _dataThingFactory;
	}

	/**
	 * Returns the same object as getDataTableModelProvider, seen through the stream interface.
	 */
	public IStreamModelProvider getStreamModelProvider()
	{
		return _dataThingFactory;
	}
	
	public IUserModelProvider getUserModelProvider()
	{
		return _userFactory;
	}

	public IGroupModelProvider getGroupModelProvider()
	{
		return _groupFactory;
	}
	
	public IOrganizationModelProvider getOrganizationModelProvider()
	{
		return _organizationFactory;
	}

	public IDirectoryServiceModelProvider getDirectoryServiceModelProvider()
	{
		return _directoryServiceFactory;
	}

	public ILogModelProvider getLogModelProvider()
	{
		return _logFactory;
	}
	
	public ILocalizationTableModelProvider getLocalizationTableModelProvider()
	{
		return _localizationTableFactory;
	}

	public ISubsystemModelProvider getSubsystemModelProvider() 
	{
		return _subsystemFactory;
	}

	public IResourceModelProvider getResourceModelProvider() 
	{
		return _resourceFactory;
	}

	@Override
	public IAuthenticatorModelProvider getAuthenticatorModelProvider() 
	{
		return _authenticatorFactory;
	}
	
	public IWidgetModelProvider getWidgetModelProvider(){
		return _widgetFactory;
	}

	/**
	 * Distinct from the model tag vocabulary provider, though both share this return type.
	 */
	public IVocabularyModelProvider getDataTagVocabularyModelProvider() 
	{
		return _dataTagVocabularyFactory;
	}

	public IVocabularyModelProvider getModelTagVocabularyModelProvider() 
	{
		return _modelTagVocabularyFactory;
	}

	@Override
	public IExtensionPackageModelProvider getExtensionPackageModelProvider()
	{
		return _extensionPackageFactory;
	}

	@Override
	public IThingPackageModelProvider getThingPackageModelProvider()
	{
		return _thingPackageFactory;
	}

	@Override
	public IScriptFunctionLibraryModelProvider getScriptFunctionLibraryModelProvider() 
	{
		return _scriptFunctionLibraryFactory;
	}

	@Override
	public IProjectModelProvider getProjectModelProvider() 
	{
		return _projectFactory;
	}

	/**
	 * Builds a new provider on every call from whatever the driver reports at that moment. Nothing
	 * is cached, and any exception thrown by the driver's getSystemInformation reaches the caller.
	 */
	public ISystemInformationModelProvider getSystemInformationModelProvider() throws Exception {
        return new SystemInformationDocumentModelProvider(_driver.getSystemInformation());
    }

	/**
	 * Lets callers reach a provider by relationship type instead of through a typed getter. The
	 * result is typed with a wildcard, so callers must know which entity type they asked for
	 * before they use it.
	 */
	@Override
	public IRootEntityModelProvider<?> getRootEntityModelProvider(RelationshipTypes.BrilabexRelationshipTypes entityType)
	{
		IRootEntityModelProvider<?> rootEntityModelProvider = null;
		// Each case returns the same instance that the matching typed getter returns, so either
		// route reaches the same provider state.
		switch(entityType)
		{
		case ApplicationKey:
			rootEntityModelProvider = _applicationKeyFactory;
			break;
		case Authenticator:
			rootEntityModelProvider = _authenticatorFactory;
			break;
		case Dashboard:
			rootEntityModelProvider = _dashboardFactory;
			break;
		case DataShape:
			rootEntityModelProvider = _dataShapeFactory;
			break;
		// DataTable shares the data thing provider, the same object that backs
		// getStreamModelProvider.
		case DataTable: 
			rootEntityModelProvider = _dataThingFactory;
			break;
		case DirectoryService:
			rootEntityModelProvider = _directoryServiceFactory;
			break;
		case ExtensionPackage:
			rootEntityModelProvider = _extensionPackageFactory;
			break;
		case Group:
			rootEntityModelProvider = _groupFactory;
			break;
		case LocalizationTable:
			rootEntityModelProvider = _localizationTableFactory;
			break;
		case Log:
			rootEntityModelProvider = _logFactory;
			break;
		case Mashup:
			rootEntityModelProvider = _mashupFactory;
			break;
		case MediaEntity:
			rootEntityModelProvider = _mediaEntityFactory;
			break;
		case Menu:
			rootEntityModelProvider = _menuFactory;
			break;
		case Network:
			rootEntityModelProvider = _networkFactory;
			break;
		case Organization:
			rootEntityModelProvider = _organizationFactory;
			break;
		case PersistenceProvider:
			rootEntityModelProvider = _persistenceProviderFactory;
			break;
        case PersistenceProviderPackage:
            rootEntityModelProvider = _persistenceProviderPackageFactory;
            break;
		case Resource:
			rootEntityModelProvider = _resourceFactory;
			break;
		case ScriptFunctionLibrary:
			rootEntityModelProvider = _scriptFunctionLibraryFactory;
			break;
		case StateDefinition:
			rootEntityModelProvider = _stateDefinitionFactory;
			break;
		case StyleDefinition:
			rootEntityModelProvider = _styleDefinitionFactory;
			break;
		case StyleTheme:
			rootEntityModelProvider = _styleThemeFactory;
			break;
		case Subsystem:
			rootEntityModelProvider = _subsystemFactory;
			break;
		case Thing:
			rootEntityModelProvider = _thingFactory;
			break;
		case ThingPackage:
			rootEntityModelProvider = _thingPackageFactory;
			break;
		case ThingShape:
			rootEntityModelProvider = _thingShapeFactory;
			break;
		case ThingTemplate:
			rootEntityModelProvider = _thingTemplateFactory;
			break;
		case User:
			rootEntityModelProvider = _userFactory;
			break;
		// The two vocabulary types map to their own separate providers rather than to a single
		// shared one.
		case ModelTagVocabulary:
			rootEntityModelProvider = _modelTagVocabularyFactory;
			break;
		case DataTagVocabulary:
			rootEntityModelProvider = _dataTagVocabularyFactory;
			break;
		case Widget: 
			rootEntityModelProvider = _widgetFactory;
			break;
		case Project:
			rootEntityModelProvider = _projectFactory;
			break;
		case NotificationDefinition:
			rootEntityModelProvider = this._notificationModelProvider;
			break;
		case NotificationContent:
			rootEntityModelProvider = this._notifContentModelProvider;
			break;
		case DataAnalysisDefinition:
			rootEntityModelProvider = this._dataAnalysisDefinitionModelProvider;
			break;
        // Only the thing group provider is reachable here. The thing group members provider has no
        // case in this switch and is available only through its own getter.
        case ThingGroup:
            rootEntityModelProvider = this._thingGroupModelProvider;
            break;
        // Any type without a case above leaves the result null, so callers must check for null
        // before using it.
        default:
            break;
        }
		return rootEntityModelProvider;
	}

	/**
	 * The entity provider has no case in getRootEntityModelProvider and is reachable only through
	 * this getter.
	 */
	public IEntityDocumentModelProvider getEntityModelProvider()
	{
		return _entityDocumentModelProvider;
	}

	/**
	 * Returns the wiki provider from the constructor, typed to WikiThing. The warning suppression
	 * applies to this method only.
	 */
	@SuppressWarnings("unchecked")
	public ICollaborationModelProvider<WikiThing> getWikiModelProvider()
	{
		return _wikiDocumentModelProvider;
	}

	/**
	 * Returns the blog provider from the constructor, typed to BlogThing, in the same way as the
	 * wiki getter.
	 */
	@SuppressWarnings("unchecked")
	public ICollaborationModelProvider<BlogThing> getBlogModelProvider()
	{
		return _blogDocumentModelProvider;
	}

	/**
	 * Like the other file transfer provider, this one has no relationship-type case and is
	 * reachable only through its getter.
	 */
	public IFileTransferModelProvider getFileTransferModelProvider() {
		return _fileTransferDocumentModelProvider;
	}

	@Override
	public IFileTransferOfflineQueueModelProvider getFileTransferOfflineQueueModelProvider() {
		// The offline queue provider is a separate instance from the file transfer provider,
		// though both share the same driver.
		return _fileTransferOfflineQueueDocumentModelProvider;
	}

	/**
	 * Returns the same instance as the NotificationDefinition case of getRootEntityModelProvider.
	 */
	public INotificationDefinitionModelProvider getNotificationDefinitionModelProvider() {
		return _notificationModelProvider;
	}

	@Override
	public INotificationContentModelProvider getNotificationContentModelProvider() {
		// Returns the same instance as the NotificationContent case of getRootEntityModelProvider.
		return _notifContentModelProvider;
	}

	@Override
	public IDataAnalysisDefinitionModelProvider getDataAnalysisDefinitionModelProvider() {
		// Returns the same instance as the DataAnalysisDefinition case of
		// getRootEntityModelProvider.
		return _dataAnalysisDefinitionModelProvider;
	}

    public IThingGroupModelProvider getThingGroupModelProvider(){
        return _thingGroupModelProvider;
    }

   /**
    * This provider is not returned by getRootEntityModelProvider for any type.
    */
   @Override
    public IThingGroupMembersModelProvider getThingGroupMembersModelProvider() {
        return _thingGroupMembersModelProvider;
    }
}
