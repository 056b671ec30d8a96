/*
 * Describes an entity that a visitor can walk as a hierarchy, with flags for adding children and
 * skipping duplicates, and that reports its name and relationship type.
 */
package com.brilabex.interfaces;

import com.brilabex.entities.utils.IEntityNodeVisitor;
import com.brilabex.entities.utils.VisitResult;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.relationships.RelationshipTypes;

@BrilabexExtensionApiClass(since={7,4})
public interface IHierarchicalEntity {

    public VisitResult walkHierarchy(IEntityNodeVisitor visitor, boolean addChildren, boolean skipDuplicates) throws Exception;
    
    public RelationshipTypes.BrilabexRelationshipTypes getEntityType();

    public String getName();
}
