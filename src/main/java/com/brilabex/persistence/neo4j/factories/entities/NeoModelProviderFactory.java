/*
 * Lazily created singleton that gives the persistence layer its Neo4j-backed model providers. Each
 * entity factory is built once with the singleton and held in a field, so every caller of a given
 * getter receives the same shared instance. The root entity collection provider is the one case
 * built per call, since it is parameterized by collection and entity type. The data table and
 * stream getters both return the same DataThingFactory.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.persistence.neo4j.factories.entities.collections.RootEntityCollectionFactory;
import com.brilabex.persistence.provider.IApplicationKeyModelProvider;
import com.brilabex.persistence.provider.IDashboardModelProvider;
import com.brilabex.persistence.provider.IDataShapeModelProvider;
import com.brilabex.persistence.provider.IDataTableModelProvider;
import com.brilabex.persistence.provider.IMashupModelProvider;
import com.brilabex.persistence.provider.IMediaEntityModelProvider;
import com.brilabex.persistence.provider.IMenuModelProvider;
import com.brilabex.persistence.provider.INetworkModelProvider;
import com.brilabex.persistence.provider.IPersistenceProviderModelProvider;
import com.brilabex.persistence.provider.IPersistenceProviderPackageModelProvider;
import com.brilabex.persistence.provider.IRootEntityCollectionModelProvider;
import com.brilabex.persistence.provider.IStateDefinitionModelProvider;
import com.brilabex.persistence.provider.IStreamModelProvider;
import com.brilabex.persistence.provider.IStyleDefinitionModelProvider;
import com.brilabex.persistence.provider.IThingModelProvider;
import com.brilabex.persistence.provider.IThingShapeModelProvider;
import com.brilabex.persistence.provider.IThingTemplateModelProvider;
import com.brilabex.persistence.provider.ModelProviderFactory;
import com.brilabex.relationships.RelationshipTypes;

/**
 * @see com.brilabex.persistence.provider.ModelProviderFactory
 *
 * Singleton used to provide the entity model providers to the persistence provider
 * 
 *
 */
@SuppressWarnings("unused")
public class NeoModelProviderFactory extends ModelProviderFactory {

    /**
     * volatile is required for the double-checked locking in getInstance: without it another
     * thread could observe a non-null reference to an object whose fields are not yet fully
     * initialized.
     */
    private static volatile NeoModelProviderFactory _instance = null;

    /**
     * The factory fields are created eagerly when the singleton is constructed and are not
     * reassigned in this class, so any state a factory keeps is shared by every thread using this
     * instance.
     */
    private ApplicationKeyFactory _applicationKeyFactory = new ApplicationKeyFactory();
    private ThingShapeFactory _thingShapeFactory = new ThingShapeFactory();
    private ThingTemplateFactory _thingTemplateFactory = new ThingTemplateFactory();
    private ThingFactory _thingFactory = new ThingFactory();
    private DataShapeFactory _dataShapeFactory = new DataShapeFactory();
    private NetworkFactory _networkFactory = new NetworkFactory();
    private PersistenceProviderFactory _persistenceProviderFactory = new PersistenceProviderFactory();
    private PersistenceProviderPackageFactory _persistenceProviderPackageFactory = new PersistenceProviderPackageFactory();
    private MashupFactory _mashupFactory = new MashupFactory();
    private DashboardFactory _dashboardFactory = new DashboardFactory();
    private MenuFactory _menuFactory = new MenuFactory();
    private MediaEntityFactory _mediaEntityFactory = new MediaEntityFactory();
    private StyleDefinitionFactory _styleDefinitionFactory = new StyleDefinitionFactory();
    private StateDefinitionFactory _stateDefinitionFactory = new StateDefinitionFactory();
    private DataThingFactory _dataThingFactory = new DataThingFactory();

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private NeoModelProviderFactory() {
        super();
    }

    /**
     * @return NeoModelProviderFactory instance
     */
    public static NeoModelProviderFactory getInstance() {
        // The unsynchronized check lets every call after the first return without taking the class
        // lock.
        if (_instance == null) {
            synchronized (NeoModelProviderFactory.class) {
                // Rechecked under the lock because two threads can both pass the outer check; only
                // the first to enter creates the instance, and the second finds it already set.
                if (_instance == null) {
                    _instance = new NeoModelProviderFactory();
                }
            }
        }
        return _instance;
    }

    @Override
    public IApplicationKeyModelProvider getApplicationKeyModelProvider() {
        return _applicationKeyFactory;
    }

    @Override
    public IThingShapeModelProvider getThingShapeModelProvider() {
        return _thingShapeFactory;
    }

    @Override
    public IRootEntityCollectionModelProvider getRootEntityCollectionModelProvider(RelationshipTypes.BrilabexRelationshipTypes collectionType,
            RelationshipTypes.BrilabexRelationshipTypes entityType) {
        // Unlike the other getters this allocates a new factory on every call, bound to the given
        // collection and entity type pair, so two calls never return the same object.
        return new RootEntityCollectionFactory(collectionType, entityType);
    }

    @Override
    public IThingTemplateModelProvider getThingTemplateModelProvider() {
        return _thingTemplateFactory;
    }

    @Override
    public IThingModelProvider getThingModelProvider() {
        return _thingFactory;
    }

    @Override
    public IDataShapeModelProvider getDataShapeModelProvider() {
        return _dataShapeFactory;
    }

    @Override
    public INetworkModelProvider getNetworkModelProvider() {
        return _networkFactory;
    }

    @Override
    public IPersistenceProviderModelProvider getPersistenceProviderModelProvider() {
        return _persistenceProviderFactory;
    }

    @Override
    public IPersistenceProviderPackageModelProvider getPersistenceProviderPackageModelProvider() {
        return _persistenceProviderPackageFactory;
    }

    @Override
    public IMashupModelProvider getMashupModelProvider() {
        // MashupFactory is package-private, so outside code reaches it only through the
        // IMashupModelProvider interface returned here.
        return _mashupFactory;
    }

    @Override
    public IDashboardModelProvider getDashboardModelProvider() {
        return _dashboardFactory;
    }

    @Override
    public IMenuModelProvider getMenuModelProvider() {
        return _menuFactory;
    }

    @Override
    public IMediaEntityModelProvider getMediaEntityModelProvider() {
        return _mediaEntityFactory;
    }

    @Override
    public IStyleDefinitionModelProvider getStyleDefinitionModelProvider() {
        return _styleDefinitionFactory;
    }

    @Override
    public IStateDefinitionModelProvider getStateDefinitionModelProvider() {
        return _stateDefinitionFactory;
    }

    @Override
    public IDataTableModelProvider getDataTableModelProvider() {
        // The same DataThingFactory backs both data tables and streams, so it implements both
        // provider interfaces and any state kept in it is shared between the two roles.
        return _dataThingFactory;
    }

    @Override
    public IStreamModelProvider getStreamModelProvider() {
        // Returns the identical object as getDataTableModelProvider.
        return _dataThingFactory;
    }

}
