package com.brilabex.persistence.common;

import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.persistence.provider.IDataProvider;
import com.brilabex.persistence.provider.IModelProvider;
import com.brilabex.persistence.provider.IVocabularyModelProvider;
import com.brilabex.persistence.provider.PersistenceProviderManager;
import com.brilabex.persistence.provider.PersistenceProviderPackage;
import com.brilabex.persistence.provider.PersistenceProviderPackageManager;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.DataTagManager;
import com.brilabex.system.subsystems.platform.PlatformSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.vocabularies.Vocabulary;
import com.brilabex.vocabularies.VocabularyTerm;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * This marks a base for creating a persistence based engine
 */
public abstract class BaseEngine<DP extends IDataProvider, MP extends IModelProvider> {

    /**
     * The providers are fixed at construction, and subclasses reach them only through the getters.
     */
    private DP dataProvider;
    private MP modelProvider;

    private String _id;
    private String _name;
    private String _persistanceProviderName;
    private InfoTable _customConfig;

    /**
     * The semaphore has one permit, so at most one executeMethod call per engine runs at a time. A
     * second caller is turned away rather than queued.
     */
    private final Semaphore _callSemaphore = new Semaphore(1);

    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BaseEngine.class);

    /**
     * Constructor
     *
     * @param id                      - unique identifier for the engine
     * @param name                    - name of the engine
     * @param persistanceProviderName - name of the persistence provider used by the engine
     * @param customConfig            - custom configuration for the engine
     * @param dataProvider            - base data provider used to drive the engine
     * @param modelProvider           - base model provider used to drive the engine
     */
    public BaseEngine(String id, String name, String persistanceProviderName, InfoTable customConfig, DP dataProvider, MP modelProvider) {
        this._id = id;
        this._name = name;
        this._persistanceProviderName = persistanceProviderName;
        this._customConfig = customConfig;

        this.dataProvider = dataProvider;
        this.modelProvider = modelProvider;
    }

    /**
     * Gets the data provider used by this engine
     *
     * @return a data provider
     */
    public DP getDataProvider() {
        return this.dataProvider;
    }

    /**
     * Gets the model provider used by this engine
     *
     * @return a model provider
     */
    public MP getModelProvider() {
        return this.modelProvider;
    }

    /**
     * Gets the unique identifier of this engine
     *
     * @return the unique ID
     */
    public String getId() {
        return this._id;
    }

    /**
     * Gets the name this engine
     *
     * @return the name
     */
    public String getName() {
        return this._name;
    }

    /**
     * Gets the persistence provider used by this engine
     *
     * @return the persistence provider name
     */
    public String getPersistanceProviderName() {
        return this._persistanceProviderName;
    }

    /**
     * Gets the custom configuration table for this engine
     *
     * @return the custom configuration
     */
    public InfoTable getCustomConfig() {
        return this._customConfig;
    }

    /**
     * Acquires the call semaphore for this engine
     *
     * @return true if the semaphore was acquired
     */
    public boolean acquireCallSemaphore() {
        // This does not block: it returns false at once when the permit is taken. Each true result
        // must be matched by exactly one releaseCallSemaphore call.
        return this._callSemaphore.tryAcquire();
    }

    /**
     * Releases the call semaphore for this engine
     */
    public void releaseCallSemaphore() {
        // Semaphore.release adds a permit even when none was held. Calling this without a prior
        // successful acquire therefore lets two calls run together from then on.
        this._callSemaphore.release();
    }

    /**
     * Generic wrapper for asynchronous execution of a method against an object
     *
     * @param caller       - the instance to execute the method against
     * @param thingName    - the name of the calling thing
     * @param method       - the method to execute
     * @param args         - the method arguments
     */
    public void executeMethodAsync(final Object caller,final String thingName,final Method method, final Object... args) throws Exception {

        // execute the storage request as an asynchronous call
        Thread workThread = new Thread() {

            // executeMethodAsync returns as soon as the thread starts. Failures are only logged
            // and never reach the caller. This includes a call turned away because another request
            // holds the permit.
            public void run() {

                // The new thread has no security context of its own, so one is set before the
                // call. The method then runs with super-user rights whoever queued it.
                ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());

                try {
                    executeMethod(caller, thingName,method, args);
                }
                catch (Exception eExecute) {

                    LogUtilities.logInstanceExceptionDetails(BaseEngine.this.getName(), BaseEngine.class, eExecute);
                }
                finally {

                    // This is in finally so the thread-local context is removed after both success
                    // and failure.
                    ThreadLocalContext.cleanupContext();
                }
            }
        };

        workThread.start();
    }

    /**
     * Generic wrapper for synchronous execution of a method against an object
     *
     * @param caller       - the instance to execute the method against
     * @param thingName    - the name of the calling thing
     * @param method       - the method to execute
     * @param args         - the method arguments
     */
    public void executeMethod(Object caller,String thingName, Method method, Object... args) throws Exception {

        // When the permit is unavailable, the method is not invoked and nothing is thrown; only an
        // error is logged.
        if(acquireCallSemaphore()) {

            if(_logger.isDebugEnabled())
                _logger.debug("Processing " + method.getName() + " Request for " + thingName);

            // execute the storage request
            try {

                method.invoke(caller, args);
            }
            catch(InvocationTargetException inEx) {

                LogUtilities.logInstanceExceptionDetails(this.getName(), BaseEngine.class, inEx);

                // if the InvocationTargetException contains a cause then re-throw that
                Throwable wrappedException = inEx.getCause();
                // The cause is unwrapped so callers see the invoked method's own exception. The
                // reflection wrapper itself is thrown only when it carries no cause.
                Exception exceptionToRethrow = inEx;
                if (null != wrappedException) {
                    exceptionToRethrow = (Exception) wrappedException;
                }

                throw exceptionToRethrow;
            }
            catch (Exception eExecute) {

                // Reflection failures, such as an inaccessible method or wrong argument types,
                // land here and are rethrown unchanged after logging.
                LogUtilities.logInstanceExceptionDetails(this.getName(), BaseEngine.class, eExecute);
                throw eExecute;
            }
            finally {

                LogUtilities.logInstanceInfo(this.getName(), _logger, "Successfully called " + method.getName());
                // This runs on every exit path, so the permit taken by the acquire above is always
                // returned.
                releaseCallSemaphore();
            }
        }
        else {

            // a request for this thing is already active
            _logger.error("Unable to process " + method.getName() + " Request for " + thingName + " : Another request for this thing is active");
        }
    }

    /**
     * Validates tags terms to make sure they are valid for this type of tag
     *
     * @param tags the tags to validate
     */
    protected void validateAndUpdateTags(TagCollection tags) throws Exception {

        // only proceed if there are tags
        if (tags != null && tags.size() != 0) {

            // Tags are checked in order, and the first bad one stops the loop. Terms already
            // created for earlier tags stay in place.
            for (TagLink tag : tags) {

                try {

                    // An unknown vocabulary name yields null here.
                    Vocabulary vocabulary = DataTagManager.getInstance().getEntityDirect(tag.getVocabulary());

                    if(vocabulary == null)
                        throw new Exception("Invalid Vocabulary");

                    IVocabularyModelProvider dataTagVocabularyModelProvider = PlatformSubsystem.getModelProvider().getDataTagVocabularyModelProvider();
                    VocabularyTerm term = dataTagVocabularyModelProvider.getTerm(vocabulary, tag.getVocabularyTerm());
                    // A missing term is an error only for a vocabulary that is not dynamic. A
                    // dynamic vocabulary gets the term created, with the term text used as both
                    // name and description.
                    if (term == null) {
                        // If the vocabulary term doesn't exist and the vocabulary is a dynamic vocabulary, create the
                        // vocabulary term.
                        if (vocabulary.isDynamic()) {
                            VocabularyTerm newTerm = new VocabularyTerm();
                            newTerm.setName(tag.getVocabularyTerm());
                            newTerm.setDescription(tag.getVocabularyTerm());
                            dataTagVocabularyModelProvider.addTerm(vocabulary, newTerm);
                        } else {
                            throw new Exception("Invalid Term");
                        }
                    }
                }
                catch (Exception eInvalidTerm) {

                    // Every failure, including provider errors and the two messages above, is
                    // replaced by this one message. The underlying cause and its stack trace are
                    // dropped.
                    throw new Exception("Invalid Data Tag Link : Vocabulary [" + tag.getVocabulary() + "] Term [" + tag.getVocabularyTerm() + "]");
                }
            }
        }
    }

    /**
     * This static helper method gets the data provider for the given persistence provider and entity type.
     *
     * @param persitenceProviderName The name of the persistence provider the engine will be associated with.
     * @param type The Brilabex RelationShip type of the entity type.
     * @return An IDataProvider of the specified type which is linked to the associated persistence provider.
     * @throws Exception Throws an exception if the persistence provider package doesn't exist or the DataProvider can't be retrieved.
     */
    public static IDataProvider<?, ?> getDataProvider(String persitenceProviderName, RelationshipTypes.BrilabexRelationshipTypes type) throws Exception {

        // The provider name maps to a package name. The package, not the provider, supplies the
        // data provider for the given entity type.
        String persistenceProviderPackageName = PersistenceProviderManager.getInstance().getPersistenceProviderPackageName(persitenceProviderName);
        PersistenceProviderPackage ppPackage = PersistenceProviderPackageManager.getInstance().getEntityDirect(persistenceProviderPackageName);
        // A null package means no package is registered under that name.
        if (ppPackage == null) {
            throw new Exception("Failed to retrieve DataProvider for PersistenceProviderPackage with name '" + persistenceProviderPackageName + "'. PersistenceProviderPackage does not exist.");
        }

        return ppPackage.getDataProvider(type, persitenceProviderName);
    }

    /**
     * Supplier cannot throw checked exceptions, so callers must wrap them in unchecked ones inside
     * the supplier.
     */
    public <T> T createTransactionAndReturn(Supplier<T> supplier, ExecutionContext context) throws Exception {
        return TransactionFactory.createDataTransactionAndReturn(supplier, context);
    }
    
    /**
     * This is the Runnable variant, for transactional work that has no result.
     */
    public <T> void createTransaction(Runnable r, ExecutionContext context) throws Exception {
        TransactionFactory.createDataTransaction(r, context);
    }
}
