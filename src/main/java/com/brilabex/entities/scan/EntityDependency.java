/*
 * Records that one entity depends on another, together with a where-used JSON and an optional
 * characteristic name and type. The container reference, container version, container state and
 * the dependent's last-modified date are attached afterwards through setters. Identity comes from
 * toString, which covers only the two references, the where-used JSON and the characteristic
 * fields.
 */
package com.brilabex.entities.scan;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.relationships.RelationshipTypes;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class EntityDependency {

	private final com.brilabex.entities.EntityReference entityRef;
	private final com.brilabex.entities.EntityReference dependentEntityRef;
	/**
	 * Null until setContainer is called, and it can be replaced by later calls.
	 */
	private com.brilabex.entities.EntityReference containerRef;
	/**
	 * Stored and returned as the same object, and its text feeds toString and hashCode, so it must
	 * not be changed while the dependency sits in a HashSet.
	 */
	private final JSONObject whereUsed;
	private String containerVersion;
	private DateTime dependentEntityLastModifiedDate;
	private String containerState;
	private String characteristicName;
	private WhereUsedCharacteristicType characteristicType;

	public EntityDependency(String entityName,
			RelationshipTypes.BrilabexRelationshipTypes entityType, String dependentEntityName,
			RelationshipTypes.BrilabexRelationshipTypes dependentEntityType, JSONObject whereUsed) {

		// Delegates with an empty characteristic name and UNKNOWN, which toString writes as an
		// empty field followed by the type's name().
		this(entityName, entityType, dependentEntityName, dependentEntityType, whereUsed, "", WhereUsedCharacteristicType.UNKNOWN);
	}
	
	public EntityDependency(String entityName,
			RelationshipTypes.BrilabexRelationshipTypes entityType, String dependentEntityName,
			RelationshipTypes.BrilabexRelationshipTypes dependentEntityType, JSONObject whereUsed, String characteristicName, 
			WhereUsedCharacteristicType characteristicType) {

		// All seven arguments are checked by ArgumentValidator before any field is set. The two
		// names must also be non-empty, while characteristicName may be empty but not null.
		ArgumentValidator.validateNotNullOrEmpty(entityName,
				"Argument [entityName] can not be null or empty.");
		ArgumentValidator.validateNotNull(entityType,
				"Argument [entityType] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(dependentEntityName,
				"Argument [dependentEntityName] can not be null or empty.");
		ArgumentValidator.validateNotNull(dependentEntityType,
				"Argument [dependentEntityType] can not be null.");
		ArgumentValidator.validateNotNull(whereUsed,
				"Argument [whereUsed] can not be null.");
		ArgumentValidator.validateNotNull(characteristicName, "Argument [characteristicName] can not be null.");
		ArgumentValidator.validateNotNull(characteristicType, "Argument [characteristicType] can not be null.");
		
		this.entityRef = new com.brilabex.entities.EntityReference(entityName,
				entityType);
		this.dependentEntityRef = new com.brilabex.entities.EntityReference(
				dependentEntityName, dependentEntityType);
		this.whereUsed = whereUsed;
		
		this.characteristicName = characteristicName;
		this.characteristicType = characteristicType;
	}

	public com.brilabex.entities.EntityReference getEntityRef() {
		return this.entityRef;
	}

	public com.brilabex.entities.EntityReference getDependentEntityRef() {
		return dependentEntityRef;
	}
	
	public String getCharacteristicName() {
		return this.characteristicName;
	}

	public String getCharacteristicType() {
		// UNKNOWN is reported as an empty string. Any other value comes from toString(), whereas
		// the identity string in toString uses name().
		if (this.characteristicType.equals(WhereUsedCharacteristicType.UNKNOWN)) return "";
			else return this.characteristicType.toString();
	}

	public void setContainer(String containerName, RelationshipTypes.BrilabexRelationshipTypes containerType) {

		ArgumentValidator.validateNotNull(containerName,
				"Argument [containerName] can not be null.");
		ArgumentValidator.validateNotNull(containerType,
				"Argument [containerType] can not be null.");
		this.containerRef = new com.brilabex.entities.EntityReference(containerName, containerType);
	}

	public com.brilabex.entities.EntityReference getContainerRef() {
		return this.containerRef;
	}

	public JSONObject getWhereUsed() {
		return whereUsed;
	}

	public String getContainerVersion() {
		return containerVersion;
	}

	public void setContainerVersion(String containerVersion) {

		ArgumentValidator.validateNotNull(containerVersion,
				"Argument [containerVersion] can not be null.");
		this.containerVersion = containerVersion;
	}

	public DateTime getDependentEntityLastModifiedDate() {

		return this.dependentEntityLastModifiedDate;
	}

	/**
	 * Unlike the other setters, this one accepts null, which leaves the date absent; the InfoTable
	 * export then skips that column.
	 */
	public void setDependentEntityLastModifiedDate(DateTime lastModifiedDate) {
		this.dependentEntityLastModifiedDate = lastModifiedDate;
	}

	public String getContainerState() {
		return containerState;
	}

	public void setContainerState(String containerState) {
		ArgumentValidator.validateNotNull(containerState,
				"Argument [containerState] can not be null.");
		this.containerState = containerState;
	}

	public String toString() {
		// For entity A of type X depending on B of type Y, with where-used {} and the default
		// characteristic, this yields A,X,B,Y,{},,UNKNOWN.
		return StringUtilities.join(
				",",
				new String[] { this.entityRef.getName(),
						this.entityRef.getType().name(),
						this.dependentEntityRef.getName(),
						this.dependentEntityRef.getType().name(),
						this.whereUsed.toString(),
						this.characteristicName,
						this.characteristicType.name()});
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The result is 31*(31*(31+hash(dependent))+hash(entity))+hash(toString()).
		result = prime * result + dependentEntityRef.hashCode();
		result = prime * result + entityRef.hashCode();
		result = prime * result + this.toString().hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof EntityDependency))
			return false;
		EntityDependency other = (EntityDependency) obj;
		// Two dependencies are equal exactly when their toString strings match, so container,
		// version, state and date play no part. A HashSet therefore keeps only the first of two
		// dependencies that differ only in those.
		return this.toString().equals(other.toString());
	}

}
