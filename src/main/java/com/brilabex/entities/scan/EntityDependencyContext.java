/*
 * Collects dependencies into four separate sets: main, dangling, characteristic and editable
 * system object. Each set is filled through its own add method and read through its own iterator.
 * The sets deduplicate by EntityDependency.equals, so an add whose toString matches a stored entry
 * returns false and keeps the first. Only the main set can be exported, as an InfoTable, and only
 * the dangling set can be cleared.
 */
package com.brilabex.entities.scan;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.solutioncentral.SolutionCentralSubsystem;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public final class EntityDependencyContext {

	private Set<EntityDependency> entityDependencyCollection = new HashSet<EntityDependency>();
	private Set<EntityDependency> danglingDependencyCollection = new HashSet<EntityDependency>();
	private Set<EntityDependency> characteristicEntityDependencyCollection = new HashSet<EntityDependency>();
	private Set<EntityDependency> editableSystemObjectEntityDependencyCollection = new HashSet<EntityDependency>();
	private static Logger logger = LogUtilities.getInstance().getApplicationLogger(EntityDependencyContext.class);
	/**
	 * Read once from the SolutionCentralSubsystem instance when this object is constructed, so
	 * later changes there are not reflected here.
	 */
	private boolean SCEnabled = SolutionCentralSubsystem.getSubsystemInstance().IsSCEnabled();
	
	public boolean isSCEnabled()
	{
		return this.SCEnabled;
	}

	/**
	 * A null argument is rejected through ArgumentValidator. The returned flag is the set's add
	 * result.
	 */
	public boolean addToEntityDependencyCollection(
			EntityDependency entityDependency) {
		ArgumentValidator.validateNotNull(entityDependency,
				"Argument [entityDependency] can not be null.");
		return this.entityDependencyCollection.add(entityDependency);
	}

	public boolean addToEditableSystemObjectEntityDependencyCollection(EntityDependency entityDependency) {
		ArgumentValidator.validateNotNull(entityDependency,
				"Argument [entityDependency] can not be null.");
		return this.editableSystemObjectEntityDependencyCollection.add(entityDependency);
	}

	public boolean addToCharacteristicEntityDependencyCollection(
			EntityDependency entityDependency) {
		ArgumentValidator.validateNotNull(entityDependency,
				"Argument [entityDependency] can not be null.");
		return this.characteristicEntityDependencyCollection.add(entityDependency);
	}
	
	public boolean addToDanglingDependencyCollection(
			EntityDependency entityDependency) {
		ArgumentValidator.validateNotNull(entityDependency,
				"Argument [entityDependency] can not be null.");
		return this.danglingDependencyCollection.add(entityDependency);
	}

	/**
	 * Each iterator walks the internal HashSet directly in no defined order, so adding to that set
	 * during iteration can end it with ConcurrentModificationException.
	 */
	public Iterator<EntityDependency> getEditableSystemObjectEntityDependencyCollectionIterator() {
		return this.editableSystemObjectEntityDependencyCollection.iterator();
	}
	
	public Iterator<EntityDependency> getCharacteristicEntityDependencyCollectionIterator() {
		return this.characteristicEntityDependencyCollection.iterator();
	}
	
	public Iterator<EntityDependency> getEntityDependencyCollectionIterator() {

		return this.entityDependencyCollection.iterator();
	}

	public Iterator<EntityDependency> getDanglingDependencyCollectionIterator() {

		return this.danglingDependencyCollection.iterator();
	}

	public boolean containsInEntityDependencyCollection(
			EntityDependency entityDependency) {

		// Uses the same toString equality, so a probe needs only matching references, where-used
		// JSON and characteristic fields to be found.
		return this.entityDependencyCollection.contains(entityDependency);
	}

	public void clearDanglingDependencyCollection() {

		this.danglingDependencyCollection.clear();
	}

	/**
	 * The data shape is resolved by name. On failure the message is logged and a plain Exception
	 * is thrown without the original as its cause.
	 */
	public InfoTable getEntityDependencyCollectionAsInfoTable() throws Exception {

		InfoTable dt;
		try {
			dt = InfoTableInstanceFactory.createInfoTableFromDataShape(
					"EntityDependency");
		} catch (Exception eCreate) {
			logger.error("Unable to create InfoTable from EntityDependency DataShape : " + eCreate.getMessage());
			throw new Exception("Unable to create InfoTable from EntityDependency DataShape.");
		}

		// Every item must already have its container set, because containerRef is dereferenced
		// below without a null check. Rows follow the set's iteration order.
		Iterator<EntityDependency> it = this.getEntityDependencyCollectionIterator();
		while (it.hasNext()) {
			EntityDependency item = it.next();

			ValueCollection values = new ValueCollection();
			EntityReference entityRef = item.getEntityRef();
			EntityReference dependentEntityRef = item.getDependentEntityRef();
			EntityReference containerRef = item.getContainerRef();
			DateTime modifiedDate = item.getDependentEntityLastModifiedDate();
			values.put(EntityDependencyConstants.PROP_ENTITY_NAME, new StringPrimitive(entityRef.getName()));
			values.put(EntityDependencyConstants.PROP_ENTITY_TYPE, new StringPrimitive(entityRef.getType().name()));
			values.put(EntityDependencyConstants.PROP_DEPENDENT_ENTITY_NAME, new StringPrimitive(dependentEntityRef.getName()));
			values.put(EntityDependencyConstants.PROP_DEPENDENT_ENTITY_TYPE, 
					new StringPrimitive(dependentEntityRef.getType().name()));
			values.put(EntityDependencyConstants.PROP_CONTAINER_NAME, new StringPrimitive(containerRef.getName()));
			values.put(EntityDependencyConstants.PROP_CONTAINER_TYPE, new StringPrimitive(containerRef.getType().name()));
			values.put(EntityDependencyConstants.PROP_CONTAINER_STATE, new StringPrimitive(item.getContainerState()));
			values.put(EntityDependencyConstants.PROP_CONTAINER_VERSION, new StringPrimitive(item.getContainerVersion()));
			values.put(EntityDependencyConstants.PROP_WHERE_USED,  new JSONPrimitive(item.getWhereUsed()));
			// The last-modified column is written only when a date was set, so rows may lack that
			// value.
			if (modifiedDate != null) {
				values.put(EntityDependencyConstants.PROP_DEPENDENT_ENTITY_LAST_MODIFIED, 
						new DatetimePrimitive(modifiedDate));
			}

			dt.addRow(values);
		}

		return dt;
	}
}
