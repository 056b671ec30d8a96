/*
 * Migrates characteristics out of stored entity JSON through a three-stage concurrent pipeline.
 * Three extractor tasks run readEntityTable, one per entity type, and whatever they put on queue
 * is taken by one parser task. The parser deserializes each entity's shape and bindings JSON and
 * pushes one CharacteristicContainer per characteristic onto five typed queues. Five drain tasks
 * then batch those queues into the abstract migrate methods. runMigration shuts the stages down in
 * order, raising each task's teardown flag only after the stage feeding it has terminated, and
 * rethrows any task failure it finds while waiting.
 */
package com.brilabex.persistence.migrators;

import com.brilabex.common.exceptions.ModelAccessException;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.interfaces.ICharacteristic;
import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.handlers.LocalServiceBindingHandler;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.persistence.migration.BaseJavaMigrator;
import com.brilabex.persistence.migration.JavaTask;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * T is the type parameter of the BaseIdToken that identifies each owning entity. Subclasses supply
 * the database-specific reading and writing through the abstract hooks below.
 */
public abstract class BaseCharacteristicsMigrator_8_4<T extends Comparable<T>> extends BaseJavaMigrator {

	private static final Logger DBLOG = LogUtilities.getInstance().getDatabaseLogger(BaseCharacteristicsMigrator_8_4.class);

	/**
	 * Persistence-mode options used when rebuilding each ThingShapeImplementation from its stored
	 * JSON.
	 */
	protected static final SerializationOptions SERIALIZATION_OPTS =
		new SerializationOptions(new SerializationOption[]{SerializationOptions.ModeOption.PERSISTENCE});

	/**
	 * Entities waiting to be parsed. The three extractor threads run concurrently ahead of the
	 * single parser thread, which consumes this queue.
	 */
	protected final BlockingQueue<EntityContainer> queue = new LinkedBlockingQueue<>();
	
	/**
	 * Each of these five queues is filled only by the parser thread and emptied by exactly one
	 * DrainThread. Every queue therefore holds only one characteristic type.
	 */
	protected final BlockingQueue<CharacteristicContainer<EventDefinition>> eventDefs = new LinkedBlockingQueue<>();
	protected final BlockingQueue<CharacteristicContainer<ServiceDefinition>> serviceDefs = new LinkedBlockingQueue<>();
	protected final BlockingQueue<CharacteristicContainer<ServiceImplementation>> serviceImpls = new LinkedBlockingQueue<>();
	protected final BlockingQueue<CharacteristicContainer<Subscription>> subscriptions = new LinkedBlockingQueue<>();
	protected final BlockingQueue<CharacteristicContainer<RemoteServiceBinding>> bindings = new LinkedBlockingQueue<>();

	@Override
	public final String getMigratorName() {
		return "Migrate existing characteristics to new tables";
	}

	@Override
	public final Collection<JavaTask> prepareMigration(Connection conn) {
		// The whole pipeline runs as one task, and runMigration receives the connection when the
		// task executes.
		JavaTask task = new JavaTask("Migrate characteristics", this::runMigration);
		return Collections.singletonList(task);
	}

	private void runMigration(Connection conn) {
		DBLOG.debug("Deserializing entities from the model persistence provider.");
		
		// Three threads, so all three entity types are extracted in parallel over the same
		// Connection.
		ExecutorService deserializationPool = Executors.newFixedThreadPool(3, getThreadFactory("DeserializationPool"));
		
		Future<?> thingsExtracted = deserializationPool.submit(
			new ExtractorThread(BrilabexRelationshipTypes.Thing, conn));
		Future<?> templatesExtracted = deserializationPool.submit(
			new ExtractorThread(BrilabexRelationshipTypes.ThingTemplate, conn));
		Future<?> shapesExtracted = deserializationPool.submit(
			new ExtractorThread(BrilabexRelationshipTypes.ThingShape, conn));
		
		// Returns once at least one entity is queued or all three extractors are done. Once all
		// three extractors are done, their failures are rethrown from here.
		waitForNonEmptyQueue(thingsExtracted, templatesExtracted, shapesExtracted);
		
		// A single parser thread means extractFromThingShape and the five queue producers never
		// run concurrently with each other.
		ExecutorService parserPool = Executors.newSingleThreadExecutor(getThreadFactory("ParserPool"));
		ParserThread parserThread = new ParserThread();
		Future<Void> entitiesParsed = parserPool.submit(parserThread);
		
		//Give the parser a little bit of a head start
		try {
            // An interrupt during this pause is ignored, and the pipeline simply starts the drains
            // sooner.
            Thread.sleep(50);
        } catch (InterruptedException e1) {}
		
		// One thread per drain task, so all five characteristic types are written concurrently
		// over the shared Connection.
		ExecutorService drainPool = Executors.newFixedThreadPool(5, getThreadFactory("DrainPool"));
		DrainThread<EventDefinition> eventDrainThread = new DrainThread<>(eventDefs, conn);
		DrainThread<ServiceDefinition> servDefDrainThread = new DrainThread<>(serviceDefs, conn);
        DrainThread<ServiceImplementation> servImplDrainThread = new DrainThread<>(serviceImpls, conn);
        DrainThread<Subscription> subsDrainThread = new DrainThread<>(subscriptions, conn);
        DrainThread<RemoteServiceBinding> bindingDrainThread = new DrainThread<>(bindings, conn);
        
        Future<Void> eventsMigrated = drainPool.submit(eventDrainThread);
        Future<Void> definitionsMigrated = drainPool.submit(servDefDrainThread);
        Future<Void> implementationsMigrated = drainPool.submit(servImplDrainThread);
        Future<Void> subscriptionsMigrated = drainPool.submit(subsDrainThread);
        Future<Void> bindingsMigrated = drainPool.submit(bindingDrainThread);
		
		// shutdown only stops new submissions; the three extractors already submitted keep running
		// until they finish.
		deserializationPool.shutdown();
		
		//Wait for the deserialization pool to finish before signalling the parser that it can tear down
		while(true) {
			try {
				if(deserializationPool.awaitTermination(500, TimeUnit.MILLISECONDS)) {
					break;
				}
			}catch(InterruptedException e) {
			}
			
			 checkForFailedFuture(entitiesParsed);
			 checkForFailedFuture(eventsMigrated);
			 checkForFailedFuture(definitionsMigrated);
			 checkForFailedFuture(implementationsMigrated);
			 checkForFailedFuture(subscriptionsMigrated);
			 checkForFailedFuture(bindingsMigrated);
		}
		
		// The extractors have all terminated by now, so any exception they threw is rethrown at
		// this point.
		checkForFailedFuture(thingsExtracted);
	    checkForFailedFuture(templatesExtracted);
	    checkForFailedFuture(shapesExtracted);
		
		DBLOG.debug("All entities deserialized.");

		DBLOG.debug("Parsing and extracting characteristics from the retrieved entities.");
		
		parserPool.shutdown();
		// The flag is raised only after the extractors are gone. Once the parser sees it and then
		// makes a pass that finds no entity, nothing more can arrive and it returns.
		parserThread.signalCanTeardown();
		
		//Wait for the parser pool to finish before signalling the drain threads that they can tear down
		while(true) {
			try {
				if (parserPool.awaitTermination(500, TimeUnit.MILLISECONDS)) {
					break;
				}
			} catch (InterruptedException e) {
			}
			
			checkForFailedFuture(eventsMigrated);
			 checkForFailedFuture(definitionsMigrated);
			 checkForFailedFuture(implementationsMigrated);
			 checkForFailedFuture(subscriptionsMigrated);
			 checkForFailedFuture(bindingsMigrated);
		}
		
		// After the parser pool has terminated, any entity still queued means the parser stopped
		// before consuming everything.
		if(!queue.isEmpty()) {
			DBLOG.trace("There were {} remaining entries", queue.size());
			throw new BrilabexRuntimeException("Entity extraction completed without parsing all entries in the queue!");
		}
		
		checkForFailedFuture(entitiesParsed);
		
		DBLOG.debug("All characteristics successfully extracted.");

		DBLOG.debug("Migrating characteristics to new schema and linking them to their owning entities.");
		
		// This repeats the parser's pattern. Teardown is signalled only once the parser has
		// terminated, so an empty drain pass after this point is final.
		drainPool.shutdown();
		eventDrainThread.signalCanTeardown();
		servDefDrainThread.signalCanTeardown();
		servImplDrainThread.signalCanTeardown();
		subsDrainThread.signalCanTeardown();
		bindingDrainThread.signalCanTeardown();
		
		// The inner loop blocks in 2-second steps until the drain pool terminates, and an
		// interrupt restarts the wait. The outer loop otherwise runs once, ending either with a
		// successful return or with the exception below.
		while(true) {
			try {
				//Await termination of the drain pool, then check for failed futures because it's possible
				//a drain thread exited prematurely due to an exception, leaving one of the queues non-empty
				while(!drainPool.awaitTermination(2, TimeUnit.SECONDS)) {
				}
			} catch(InterruptedException e) {
				continue;
			}
			
			 checkForFailedFuture(eventsMigrated);
			 checkForFailedFuture(definitionsMigrated);
			 checkForFailedFuture(implementationsMigrated);
			 checkForFailedFuture(subscriptionsMigrated);
			 checkForFailedFuture(bindingsMigrated);
			 
			// A drain thread that threw exits with items still queued. Its failure is rethrown
			// above, and these emptiness checks catch any other leftover.
			if(eventDefs.isEmpty() && serviceDefs.isEmpty() && serviceImpls.isEmpty() && subscriptions.isEmpty() && bindings.isEmpty()) {
				DBLOG.debug("The characteristics were successfully migrated.");
				return;
			}
			
			DBLOG.trace("Remaining event definitions: {}", eventDefs.size());
			DBLOG.trace("Remaining service definitions: {}", serviceDefs.size());
			DBLOG.trace("Remaining service implementations: {}", serviceImpls.size());
			DBLOG.trace("Remaining subscriptions: {}", subscriptions.size());
			DBLOG.trace("Remaining service bindings: {}", bindings.size());
			throw new BrilabexRuntimeException("Characteristic migration completed without parsing all entries in the queues!");
		}
	}
	
	private ThreadFactory getThreadFactory(String poolName) {
		// The naming pattern becomes, for example, "DrainPool-%d", so the five drain threads are
		// named DrainPool-1 through DrainPool-5.
		return new BasicThreadFactory.Builder()
				.namingPattern(String.format("%s-%%d", poolName)).build();
	}
	
	private void waitForNonEmptyQueue(Future<?> thingsExtracted, Future<?> templatesExtracted, Future<?> shapesExtracted) {
		// Polls every 50 ms. If all extractors finish without queuing anything, it rethrows their
		// first failure or returns normally, and the rest of the pipeline then runs over empty
		// queues.
		while(true) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			
			if(!queue.isEmpty()) {
				return;
			}
			
			if(thingsExtracted.isDone() && templatesExtracted.isDone() && shapesExtracted.isDone()) {
				checkForFailedFuture(thingsExtracted);
	            checkForFailedFuture(templatesExtracted);
	            checkForFailedFuture(shapesExtracted);
	            return;
			}
		}
	}
	
	public void checkForFailedFuture(Future<?> future) {
		try {
			// isDone is also true for cancelled futures, so get() never blocks here. A cancelled
			// future's CancellationException is not caught and propagates unchanged.
			if(future.isDone() || future.isCancelled()) {
				future.get();
			}
		} catch (InterruptedException e) {
			throw new BrilabexRuntimeException(e);
		} catch (ExecutionException e) {
			// The task's own exception is unwrapped, so callers see the original cause rather than
			// the ExecutionException wrapper.
			throw new BrilabexRuntimeException(e.getCause());
		}
	}
	
	private void extractFromThingShape(EntityContainer entity) throws Exception {
		// Each characteristic below is wrapped with the owning entity's id and last-modified
		// timestamp. This lets the migrate methods link it back to its owner.
		final ThingShapeImplementation shape = ThingShapeImplementation.fromJSON(entity.shape, SERIALIZATION_OPTS).get();
		
		shape.getEventDefinitions().values().stream().forEach(event -> {
			CharacteristicContainer<EventDefinition> eventContainer = new CharacteristicContainer<>(entity.id, event, entity.entityLastModifiedDate);
			eventDefs.add(eventContainer);
		});
		
		shape.getServiceDefinitions().values().stream().forEach(definition -> {
			CharacteristicContainer<ServiceDefinition> servDefContainer = new CharacteristicContainer<>(entity.id, definition, entity.entityLastModifiedDate);
			serviceDefs.add(servDefContainer);
		});
		
		shape.getServiceImplementations().values().stream().forEach(implementation -> {
			CharacteristicContainer<ServiceImplementation> servImplContainer = new CharacteristicContainer<>(entity.id, implementation, entity.entityLastModifiedDate);
			serviceImpls.add(servImplContainer);
		});
		
		shape.getSubscriptions().values().stream().forEach(subscription -> {
			CharacteristicContainer<Subscription> subContainer = new CharacteristicContainer<>(entity.id, subscription, entity.entityLastModifiedDate);
			subscriptions.add(subContainer);
		});

		// Bindings are stored in a separate JSON object from the shape, so they are parsed
		// independently.
		final RemoteServiceBindingCollection serviceBindings = RemoteServiceBindingCollection.fromJSON(entity.bindings);
		serviceBindings.values().stream().forEach(binding -> {
			CharacteristicContainer<RemoteServiceBinding> bindingContainer = new CharacteristicContainer<>(entity.id, binding, entity.entityLastModifiedDate);
			bindings.add(bindingContainer);
		});
	}
	
	/**
	 * Runs on an extractor thread, concurrently for the three types and over the same Connection.
	 */
	protected abstract void readEntityTable(BrilabexRelationshipTypes type, Connection conn);
	
	protected abstract void setJson(PreparedStatement statement, int index, JSONObject json) throws SQLException;	
	
	/**
	 * Called from a DrainThread with the non-empty batch drained in one pass, possibly
	 * concurrently with the other migrate methods on the same Connection.
	 */
	protected abstract void migrateEventDefinitions(Connection conn, List<CharacteristicContainer<EventDefinition>> containers) throws ModelAccessException;

	protected abstract void migrateServiceDefinitions(Connection conn, List<CharacteristicContainer<ServiceDefinition>> containers) throws ModelAccessException;

	protected abstract void migrateServiceImplementations(Connection conn, List<CharacteristicContainer<ServiceImplementation>> containers) throws ModelAccessException;

	protected abstract void migrateSubscriptions(Connection conn, List<CharacteristicContainer<Subscription>> containers) throws ModelAccessException;

	protected abstract void migrateRemoteServiceBindings(Connection conn, List<CharacteristicContainer<RemoteServiceBinding>> containers) throws ModelAccessException;
	
	/**
	 * One entity read from the store, holding the raw shape and bindings JSON that the parser
	 * turns into characteristics.
	 */
	protected class EntityContainer {
		
		public final BaseIdToken<T> id;
		public final JSONObject shape;
		public final JSONObject bindings;
		public final Timestamp entityLastModifiedDate;
		
		public EntityContainer(BaseIdToken<T> id, JSONObject shape, JSONObject bindings, Timestamp lastModifiedDate) {
			this.id = id;
			this.shape = shape;
			this.bindings = bindings;
			this.entityLastModifiedDate = lastModifiedDate;
		}
	}
	
	/**
	 * One characteristic paired with the id and last-modified timestamp of the entity that owns
	 * it.
	 */
	protected class CharacteristicContainer<C extends ICharacteristic> {
		
		public final BaseIdToken<T> ownerId;
		public final C characteristic;
		public final Timestamp ownerLastModifiedDate;
		
		public CharacteristicContainer(BaseIdToken<T> id, C characteristic, Timestamp lastModifiedDate) {
			this.ownerId = id;
			this.characteristic = characteristic;
			this.ownerLastModifiedDate = lastModifiedDate;
		}
	}
	
	/**
	 * A Callable, so an exception from readEntityTable is captured in its Future and rethrown by
	 * checkForFailedFuture.
	 */
	private class ExtractorThread implements Callable<Void> {

		private final BrilabexRelationshipTypes type;
		private final Connection conn;
		
		public ExtractorThread(BrilabexRelationshipTypes type, Connection conn) {
			this.type = type;
			this.conn = conn;
		}

		@Override
		public Void call() throws Exception {
			readEntityTable(type, conn);
			return null;
		}
	}
	
	private class ParserThread implements Callable<Void> {

		private AtomicBoolean canTeardown = new AtomicBoolean(false);
		
		@Override
		public Void call() throws Exception {
			// Each pass sleeps 500 ms, then polls until the queue has stayed empty for 500 ms. An
			// exception from extractFromThingShape ends call and is delivered through the parser's
			// Future.
			while(true) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					continue;
				}
				
				AtomicBoolean processed = new AtomicBoolean(false);
				
				//Drain any entities from the queue, and process their characteristics
				try {
					EntityContainer entity;
					
					while((entity = queue.poll(500, TimeUnit.MILLISECONDS)) != null) {
						processed.set(true);
						extractFromThingShape(entity);
					}
				}catch(InterruptedException e) {
					continue;
				}

				/*
				 * We only want to exit if we know all the entities have been extracted (i.e. we canTeardown)
				 * and if that's the case, then no new entities can possibly be added to the queue in
				 * this iteration. If we did not process any entities, then we know the queue is empty
				 * and we can safely tear down the thread.
				 */
				if(!processed.get() && canTeardown.get()) {
					return null;
				}
			}
		}
		
		public void signalCanTeardown() {
			this.canTeardown.set(true);
		}
	}
	
	private class DrainThread<C extends ICharacteristic> implements Callable<Void> {

		/**
		 * This field shadows the outer entity queue and refers to the single characteristic queue
		 * this thread drains.
		 */
		private BlockingQueue<CharacteristicContainer<C>> queue;
		private Connection conn;
		private AtomicBoolean canTeardown = new AtomicBoolean(false);
		
		private DrainThread(BlockingQueue<CharacteristicContainer<C>> queue, Connection conn) {
			this.queue = queue;
			this.conn = conn;
		}
		
		@Override
		public Void call() throws Exception {
			// Each pass sleeps 500 ms, then takes everything currently queued as one batch, so
			// batch sizes vary with how fast the parser produces.
			while(true) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					continue;
				}
				
				List<CharacteristicContainer<?>> characteristics = new ArrayList<>();
				
				queue.drainTo(characteristics);
				
				//If the queue is empty and teardown can occur, then we will not
				//process any further characteristics and can safely exit the thread.
				//Otherwise wait for elements to arrive in the queue to inspect.
				if(characteristics.isEmpty() && canTeardown.get()) {
					return null;
				}else if(characteristics.isEmpty()) {
					continue;
				}
				
				//We can be sure the list isn't empty, so get one element and check its type
				if(characteristics.get(0).characteristic instanceof EventDefinition) {
					migrateEventDefinitions(conn, (List<CharacteristicContainer<EventDefinition>>) (List<?>) characteristics);
				} else if(characteristics.get(0).characteristic instanceof ServiceDefinition) {
					migrateServiceDefinitions(conn, (List<CharacteristicContainer<ServiceDefinition>>) (List<?>) characteristics);
				} else if(characteristics.get(0).characteristic instanceof ServiceImplementation) {
					migrateServiceImplementations(conn, (List<CharacteristicContainer<ServiceImplementation>>) (List<?>) characteristics);
				} else if(characteristics.get(0).characteristic instanceof Subscription) {
					migrateSubscriptions(conn, (List<CharacteristicContainer<Subscription>>) (List<?>) characteristics);
				} else if(characteristics.get(0).characteristic instanceof RemoteServiceBinding) {
					migrateRemoteServiceBindings(conn, (List<CharacteristicContainer<RemoteServiceBinding>>) (List<?>) characteristics);
				}
			}
		}
		
		public void signalCanTeardown() {
			this.canTeardown.set(true);
		}
	}
	
	/**
	 * 	
	 * Migrates important information from the Subscription to LocalBinding characteristic
	 * 
	 * @param subscription
	 * @param implementation
	 */
	protected void convertSubscriptionReflectionHandler(Subscription subscription, ServiceImplementation implementation) {
		// The conversion runs only when the handler is "Reflection". It adds a "Binding" table
		// whose single row stores the implementation's current name as ServiceName, then switches
		// the handler and renames the implementation to the subscription's name. The old name must
		// be read before setName overwrites it.
		if ("Reflection".equals(implementation.getHandlerName())) {
			ConfigurationTable config = new ConfigurationTable();
			config.setName("Binding");
			config.addField(LocalServiceBindingHandler.TYPE_FIELD);
			config.addField(LocalServiceBindingHandler.NAME_FIELD);
			config.addField(LocalServiceBindingHandler.SERVICE_FIELD);

			// Add Row
			ValueCollection row = new ValueCollection();
			row.put(LocalServiceBindingHandler.Configuration.ServiceName.toString(), new StringPrimitive(implementation.getName()));
			config.addRow(row);
			implementation.getConfigurationData().put("Binding", config);

			// Update Handler
			implementation.setHandlerName("LocalServiceBinding");
			implementation.setName(subscription.getName());
		}
	}
}
