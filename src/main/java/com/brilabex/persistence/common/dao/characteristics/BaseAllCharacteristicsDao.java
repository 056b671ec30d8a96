/*
 * Fills an entity's service definitions and implementations, event definitions, subscriptions and
 * remote service bindings from five result sets, one per kind, that a subclass supplies through
 * queryCharacteristic. Each result set is opened on first use and then kept, so successive
 * inflateCharacteristics calls walk forward through the same cursors. Every read takes the rows
 * whose first column equals the requested id, starting at the current cursor position and stopping
 * at the first other id. Rows must therefore be grouped by entity, and entities inflated in the
 * order the rows come.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.common.utils.SerializationOption;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.persistence.common.dao.BaseModelDao;
import com.brilabex.persistence.documentmodel.EntityValueCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.subscriptions.collections.SubscriptionCollection;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.types.primitives.JSONPrimitive;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public abstract class BaseAllCharacteristicsDao<T extends Comparable<T>> extends BaseModelDao implements IAllCharacteristicsDao<T> {
	private final BrilabexRelationshipTypes type;
	/**
	 * Lower-cased model table name, so a type named "Thing" gives "thing_model".
	 */
	protected final CharacteristicDaoUtils.Table entityTable;

	/**
	 * Statements kept here are closed and dropped by close, after the result sets.
	 */
	protected final List<Statement> statements = new ArrayList<>();

	/**
	 * Each wrapper is null until its kind is first read, and close sets it back to null.
	 */
	private ResultSetWrapper serviceDefinitionResultSet;
	private ResultSetWrapper serviceImplementationResultSet;
	private ResultSetWrapper eventDefinitionResultSet;
	private ResultSetWrapper subscriptionResultSet;
	private ResultSetWrapper remoteServiceBindingResultSet;

	public BaseAllCharacteristicsDao(BrilabexRelationshipTypes type) {
		// An unsupported type fails with IllegalArgumentException before any field is set.
		if (!CharacteristicDaoUtils.isSupportedType(type)) {
			throw new IllegalArgumentException(String.format("Unsupported type: " + type));
		}
		this.type = type;
		this.entityTable = new CharacteristicDaoUtils.Table(getModelTableName(type).toLowerCase());
	}

	@Override
	public BrilabexRelationshipTypes getType() {
		return type;
	}

	@Override
	public void inflateCharacteristics(BaseIdToken<T> idToken, EntityValueCollection entityProperties) throws Exception {
		ServiceDefinitionCollection serviceDefinitions = getServiceDefinitions(idToken);
		ServiceImplementationCollection serviceImplementations = getServiceImplementations(idToken);
		EventDefinitionCollection eventDefinitions = getEventDefinitions(idToken);
		SubscriptionCollection subscriptions = getSubscriptions(idToken);

		// Runs only after both the implementations and the subscriptions are read, since it takes
		// both collections.
		CharacteristicDaoUtils.addServiceImplementationsToSubscriptions(serviceImplementations, subscriptions);

		SerializationOptions options = new SerializationOptions(new SerializationOption[0]);
		// The stored thingShape JSON is parsed first so that only its four collections are
		// replaced. The parse result is taken with a limit of 30 units of
		// SerializationUtilities.DEFAULT_UNIT.
		ThingShapeImplementation thingShape = ThingShapeImplementation.fromJSON((JSONObject) entityProperties.toJSON("thingShape", options), options).get(30L, SerializationUtilities.DEFAULT_UNIT);
		thingShape.setServiceDefinitions(serviceDefinitions);
		thingShape.setServiceImplementations(serviceImplementations);
		thingShape.setEventDefinitions(eventDefinitions);
		thingShape.setSubscriptions(subscriptions);
		// Writes the updated shape back under the same key, replacing the JSON that was read.
		entityProperties.setValue("thingShape", new JSONPrimitive(thingShape.toJSON(options).get()));

		RemoteServiceBindingCollection remoteServiceBindings = getRemoteServiceBindings(idToken);
		// Bindings are stored under their own key, outside the thing shape.
		entityProperties.setValue("remoteServiceBindings", new JSONPrimitive(remoteServiceBindings.toJSON()));
	}

	/**
	 * Must return rows whose column 1 holds the entity id and whose columns from 2 onward hold the
	 * characteristic fields, since every reader below uses those positions.
	 */
	protected abstract ResultSet queryCharacteristic(BrilabexRelationshipTypes entityType) throws Exception;

	/**
	 * Equality of the returned value decides where one entity's rows end.
	 */
	protected abstract T getEntityId(ResultSet rs, int index) throws SQLException;

	/**
	 * Consumes this entity's rows from the shared cursor. With ids A, A, B, a call for A reads
	 * both A rows and leaves the cursor on B. A call for B then reads B, next() returns false, and
	 * every later call returns an empty collection. A call for an id not at the cursor returns
	 * empty and does not move it.
	 */
	private ServiceDefinitionCollection getServiceDefinitions(BaseIdToken<T> idToken) throws Exception {
		ServiceDefinitionCollection serviceDefinitions = new ServiceDefinitionCollection();
		ResultSetWrapper resultSet = getServiceDefinitionResultSet();
		while (resultSet.isRow()) {
			T currentEntityId = getEntityId(resultSet.unwrap(), 1);
			if (!currentEntityId.equals(idToken.token())) {
				break;
			}

			ServiceDefinition definition = CharacteristicDaoUtils.readServiceDefinition(resultSet.unwrap(), 2);
			serviceDefinitions.put(definition.getName(), definition);
			// Stops when the cursor passes the last row; the wrapper then keeps false, so later
			// calls skip the loop.
			if (!resultSet.next()) {
				break;
			}
		}
		return serviceDefinitions;
	}

	/**
	 * Runs the query once per kind; later calls reuse the cursor wherever the last read left it.
	 */
	private ResultSetWrapper getServiceDefinitionResultSet() throws Exception {
		if (Objects.isNull(serviceDefinitionResultSet)) {
			serviceDefinitionResultSet = new ResultSetWrapper(queryCharacteristic(BrilabexRelationshipTypes.ServiceDefinitions));
		}

		return serviceDefinitionResultSet;
	}

	/**
	 * Same cursor walk as getServiceDefinitions, over the service implementation rows.
	 */
	private ServiceImplementationCollection getServiceImplementations(BaseIdToken<T> idToken) throws Exception {
		ServiceImplementationCollection serviceImplementations = new ServiceImplementationCollection();
		ResultSetWrapper resultSet = getServiceImplementationResultSet();
		while (resultSet.isRow()) {
			T currentEntityId = getEntityId(resultSet.unwrap(), 1);
			if (!currentEntityId.equals(idToken.token())) {
				break;
			}

			ServiceImplementation implementation = CharacteristicDaoUtils.readServiceImplementation(resultSet.unwrap(), 2);
			serviceImplementations.put(implementation.getName(), implementation);
			if (!resultSet.next()) {
				break;
			}
		}
		return serviceImplementations;
	}

	private ResultSetWrapper getServiceImplementationResultSet() throws Exception {
		if (Objects.isNull(serviceImplementationResultSet)) {
			serviceImplementationResultSet = new ResultSetWrapper(queryCharacteristic(BrilabexRelationshipTypes.ServiceImplementations));
		}

		return serviceImplementationResultSet;
	}

	/**
	 * Same cursor walk as getServiceDefinitions, over the event definition rows.
	 */
	private EventDefinitionCollection getEventDefinitions(BaseIdToken<T> idToken) throws Exception {
		EventDefinitionCollection eventDefinitions = new EventDefinitionCollection();
		ResultSetWrapper resultSet = getEventDefinitionResultSet();
		while (resultSet.isRow()) {
			T currentEntityId = getEntityId(resultSet.unwrap(), 1);
			if (!currentEntityId.equals(idToken.token())) {
				break;
			}

			EventDefinition eventDefinition = CharacteristicDaoUtils.readEventDefinition(resultSet.unwrap(), 2);
			eventDefinitions.put(eventDefinition.getName(), eventDefinition);
			if (!resultSet.next()) {
				break;
			}
		}
		return eventDefinitions;
	}

	private ResultSetWrapper getEventDefinitionResultSet() throws Exception {
		if (Objects.isNull(eventDefinitionResultSet)) {
			eventDefinitionResultSet = new ResultSetWrapper(queryCharacteristic(BrilabexRelationshipTypes.EventDefinitions));
		}

		return eventDefinitionResultSet;
	}

	/**
	 * Same cursor walk as getServiceDefinitions, over the subscription rows.
	 */
	private SubscriptionCollection getSubscriptions(BaseIdToken<T> idToken) throws Exception {
		SubscriptionCollection subscriptions = new SubscriptionCollection();
		ResultSetWrapper resultSet = getSubscriptionResultSet();
		while (resultSet.isRow()) {
			T currentEntityId = getEntityId(resultSet.unwrap(), 1);
			if (!currentEntityId.equals(idToken.token())) {
				break;
			}

			Subscription subscription = CharacteristicDaoUtils.readSubscription(resultSet.unwrap(), 2);
			subscriptions.put(subscription.getName(), subscription);
			if (!resultSet.next()) {
				break;
			}
		}
		return subscriptions;
	}

	private ResultSetWrapper getSubscriptionResultSet() throws Exception {
		if (Objects.isNull(subscriptionResultSet)) {
			subscriptionResultSet = new ResultSetWrapper(queryCharacteristic(BrilabexRelationshipTypes.Subscriptions));
		}

		return subscriptionResultSet;
	}

	/**
	 * Same cursor walk, over the remote service binding rows; it is read last, after the thing
	 * shape has been written back.
	 */
	private RemoteServiceBindingCollection getRemoteServiceBindings(BaseIdToken<T> idToken) throws Exception {
		RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
		ResultSetWrapper resultSet = getRemoteServiceBindingResultSet();
		while (resultSet.isRow()) {
			T currentEntityId = getEntityId(resultSet.unwrap(), 1);
			if (!currentEntityId.equals(idToken.token())) {
				break;
			}

			RemoteServiceBinding binding = CharacteristicDaoUtils.readRemoteServiceBinding(resultSet.unwrap(), 2);
			remoteServiceBindings.put(binding.getName(), binding);
			if (!resultSet.next()) {
				break;
			}
		}
		return remoteServiceBindings;
	}

	private ResultSetWrapper getRemoteServiceBindingResultSet() throws Exception {
		if (Objects.isNull(remoteServiceBindingResultSet)) {
			remoteServiceBindingResultSet = new ResultSetWrapper(queryCharacteristic(BrilabexRelationshipTypes.RemoteServiceBindings));
		}

		return remoteServiceBindingResultSet;
	}

	@Override
	public void close() throws SQLException {
		if (Objects.nonNull(serviceDefinitionResultSet)) {
			serviceDefinitionResultSet.unwrap().close();
			serviceDefinitionResultSet = null;
		}
		if (Objects.nonNull(serviceImplementationResultSet)) {
			serviceImplementationResultSet.unwrap().close();
			serviceImplementationResultSet = null;
		}
		if (Objects.nonNull(eventDefinitionResultSet)) {
			eventDefinitionResultSet.unwrap().close();
			eventDefinitionResultSet = null;
		}
		if (Objects.nonNull(subscriptionResultSet)) {
			subscriptionResultSet.unwrap().close();
			subscriptionResultSet = null;
		}
		if (Objects.nonNull(remoteServiceBindingResultSet)) {
			remoteServiceBindingResultSet.unwrap().close();
			remoteServiceBindingResultSet = null;
		}

		for (Statement statement : statements) {
			statement.close();
		}
		statements.clear();
	}

	// Remembers whether the wrapped ResultSet is on a row; the first check advances it to the first row.
	private class ResultSetWrapper {
		private ResultSet resultSet;
		/**
		 * Null until the cursor has been advanced once; after that it holds the outcome of the
		 * last next().
		 */
		private Boolean isRow;

		private ResultSetWrapper(ResultSet resultSet) {
			this.resultSet = resultSet;
		}

		private ResultSet unwrap() {
			return resultSet;
		}

		/**
		 * A fresh ResultSet sits before its first row, so the first call moves onto it; later
		 * calls only report the stored state.
		 */
		private boolean isRow() throws SQLException {
			if (Objects.isNull(isRow)) {
				next();
			}
			return isRow;
		}

		private boolean next() throws SQLException {
			isRow = resultSet.next();
			return isRow;
		}
	}
}
