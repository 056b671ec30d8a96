package com.brilabex.persistence.common.sql;

import com.brilabex.datastorage.BasicEntry;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.common.IPersistableObject;
import com.brilabex.persistence.search.DataElement;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.TagCollection;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Class used for DataProcessing query methods that use a SearchableDataServiceProvider, it represents the result items returned as elements of a list by the search query
 * 
 */ 
public class SqlDataElement extends DataElement {
	/**
	 * Logger
	 */
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(SqlDataElement.class);

	/**
	 * The constructor stores these references as given and does no validation.
	 */
	RelationshipTypes.BrilabexRelationshipTypes type;
	String parentName;
	RelationshipTypes.BrilabexRelationshipTypes parentType;
	BasicEntry entry;
	
	public SqlDataElement(BasicEntry result, RelationshipTypes.BrilabexRelationshipTypes type, String parentName, RelationshipTypes.BrilabexRelationshipTypes parentType) throws Exception {
		this.type = type;
		this.entry = result;
		this.parentName = parentName;
		this.parentType = parentType;
	}

	/**
	 * Get the name of the data entry, which is its id
	 */
	public String getName(){
		// The name and the ID are the same value: the entry's ID.
		return this.entry.getID();
	}
	/**
	 * Get the entity type
	 */
	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getType() {
		return type;
	}
	
	/**
	 * Get the id associated with the data entry
	 */
	@Override
	public String  getID() {
		return this.entry.getID();
	}

	/**
	 * Get the source of the data entry
	 */
	@Override
	public String getSource(){
		return this.entry.getSource();
	}
	
	/**
	 * Get the name of the containing entity
	 */
	@Override
	public String getParentName(RelationshipTypes.BrilabexRelationshipTypes type) {
		// The type argument is ignored; the single parent name from construction is always
		// returned.
		return this.parentName;
	}

	/**
	 * Get the id of the containing entity
	 */
	@Override
	public String getParentId() {
		// Parent id and container id both come from the entry's container ID.
		return this.entry.getContainerID();
	}
	
	/**
	 * Get the tag collection of the data entry
	 */
	@Override
	public TagCollection getTags() {
		return this.entry.getTags();
	}

	@Override
	public String getContainerID() {
		return this.entry.getContainerID();
	}

	/**
	 * Get the timestamp of the data entry
	 */
	@Override
	public DateTime getTimeStamp() {
		return this.entry.getTimestamp();
	}

	
	@Override
	protected IPersistableObject getEntry() {	
		return this.entry;
	}

	/**
	 * Get the name of the containing entity
	 */
	@Override
	public String getContainerName() {
		// Same value as getParentName, for any type.
		return this.parentName;
	}

	
	protected RelationshipTypes.BrilabexRelationshipTypes getParentType(){
		return this.parentType;
	}

}
