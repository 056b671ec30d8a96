/*
 * Builds a perspective from a ThingShape or ThingTemplate parent. The constructor reads the
 * parent's effective property definitions, and reads the thing template names and optional thing
 * shape name from the entity manager's implementation relationship cache. The four-argument
 * constructor takes these values already resolved and is what clone uses, so a clone never reads
 * the cache. Hints are always empty.
 */
package com.brilabex.persistence.search2.instruction;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceBidiCache;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map.Entry;

/**
 * Instruction involving a parentEntity service filtering.
 *
 */

public class ParentEntityPerspectiveInstruction extends PropertyDefinitionPerspectiveInstruction {
	private final EntityReference parentEntity;
	private final List<String> thingTemplateNames = new ArrayList<>();
	/**
	 * Stays null unless the parent is a ThingShape that the cache reports as having direct Thing
	 * references.
	 */
	private String thingShapeName = null;
	
	/**
	 * Constructor, initializes the instruction from the {@code parentEntity}.
	 * 
	 * @param parentEntity
	 */
	public ParentEntityPerspectiveInstruction(EntityReference parentEntity) throws Exception {
		super(Collections.emptyList());
		
		ArgumentValidator.validateNotNull(parentEntity, "Argument [parentEntity] can not be null.");
		this.parentEntity = parentEntity;
		
		BrilabexRelationshipTypes type = parentEntity.getType();
		// Only ThingShape and ThingTemplate parents are accepted; any other relationship type
		// makes the constructor throw IllegalArgumentException.
		if(type.equals(BrilabexRelationshipTypes.ThingShape)){
			this.propertyDefinitions = ((ThingShape)parentEntity.getReference()).getEffectivePropertyDefinitionCollection();
		}
		else if(type.equals(BrilabexRelationshipTypes.ThingTemplate)){
			this.propertyDefinitions = ((ThingTemplate)parentEntity.getReference()).getEffectivePropertyDefinitionCollection();
		}
		else{
			throw new IllegalArgumentException("Parent entity of type " + type + " is not supported.");
		}
		
		EntityReferenceBidiCache entityRefCache = BrilaBexEntityManager.getInstance().getImplementationRelationships();
		// Adds the entity name of each ThingTemplate the cache lists as referenced for this
		// parent, before the parent's own name is considered.
		entityRefCache.getReferencedEntitiesOfType(parentEntity, BrilabexRelationshipTypes.ThingTemplate)
				.forEach(t -> this.thingTemplateNames.add(t.getEntityName()));
	
		boolean needsThingCheck = entityRefCache.hasDirectReferencesOfType(parentEntity, BrilabexRelationshipTypes.Thing);
		// A ThingShape parent contributes its own name as thingShapeName only when it has direct
		// Thing references, while a ThingTemplate parent always appends its own name to the
		// template list. For example, template T1 with referenced template T2 yields [T2, T1] and
		// a null shape name.
		if(type.equals(BrilabexRelationshipTypes.ThingShape) && needsThingCheck) {
			this.thingShapeName = parentEntity.getEntityName();
		} else if(type.equals(BrilabexRelationshipTypes.ThingTemplate)) {
			this.thingTemplateNames.add(parentEntity.getEntityName());
		}
	}
	
	/**
	 * Clones an instruction.
	 * 
	 * @param parentEntity
	 * @param propertyDefinitions
	 * @param thingTemplateNames
	 * @param thingShapeName
	 */
	public ParentEntityPerspectiveInstruction(EntityReference parentEntity, PropertyDefinitionCollection propertyDefinitions, List<String> thingTemplateNames, String thingShapeName){
		super(Collections.emptyList());
		
		ArgumentValidator.validateNotNull(parentEntity, "Argument [parentEntity] can not be null.");
		ArgumentValidator.validateNotNull(propertyDefinitions, "Argument [propertyDefinitions] can not be null.");
		
		this.parentEntity = parentEntity;
		this.propertyDefinitions = propertyDefinitions;
		// The names are copied into this instance's list, and a null list makes addAll throw;
		// thingShapeName may be null.
		this.thingTemplateNames.addAll(thingTemplateNames);
		this.thingShapeName = thingShapeName;
	}
	
	public EntityReference getParentEntity() {
		return parentEntity;
	}

	/**
	 * Returns the live internal list, so a caller's changes alter this instruction.
	 */
	public List<String> getThingTemplateNames() {
		return thingTemplateNames;
	}
	
	public String getThingShapeName() {
		return thingShapeName;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		PropertyDefinitionCollection propertyDefinitions = new PropertyDefinitionCollection();
		// Each PropertyDefinition is cloned into a fresh collection, so the copy does not share
		// definition objects with this instance.
		for(Entry<String, PropertyDefinition> p : this.getPropertyDefinitions().entrySet()){
			propertyDefinitions.put(p.getKey(), p.getValue().clone());
		}
		ParentEntityPerspectiveInstruction parentEntityPerspectiveInstruction;
		try {
			parentEntityPerspectiveInstruction = new ParentEntityPerspectiveInstruction(
					new EntityReference(this.parentEntity.getName(), this.parentEntity.getType()),
					propertyDefinitions,
					new ArrayList<String>(this.thingTemplateNames),
					this.thingShapeName);
		} catch (Exception e) {
			// Any failure while building the copy surfaces as CloneNotSupportedException carrying
			// only the original message.
			throw new CloneNotSupportedException(e.getMessage());
		}
		parentEntityPerspectiveInstruction.setSupportState(getSupportState());
		return parentEntityPerspectiveInstruction;
	}
}
