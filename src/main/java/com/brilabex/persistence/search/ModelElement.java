/*
 * Leaves the element getters to subclasses and builds the entity descriptor from them, so each
 * subclass only supplies the basic values.
 */
package com.brilabex.persistence.search;

import com.brilabex.entities.EntityDescriptor;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

public abstract class ModelElement extends Element implements IModelElement {
  public EntityDescriptor getEntityDescriptor() {
    BrilabexRelationshipTypes nodeType = getType();
    // The container type of getType() supplies both the name string and the enum value, so a null
    // type throws here.
    return new EntityDescriptor(getID(), getName(), getDescription(), nodeType, nodeType.getContainerType().name(),
        nodeType.getContainerType());
  }

}
