/*
 * Callback interface with three hooks, each returning a VisitResult: one before an entity
 * reference is visited, one for the visited hierarchical entity, and one for a child reference
 * whose visit threw an exception.
 */
package com.brilabex.entities.utils;

import com.brilabex.entities.EntityReference;
import com.brilabex.interfaces.IHierarchicalEntity;

public interface IEntityNodeVisitor {

    VisitResult preVisitEntity(EntityReference rootReference);

    VisitResult visitEntity(IHierarchicalEntity visitedEntity) throws Exception;

    VisitResult visitEntityFailed(EntityReference childRef, final Exception err) throws Exception;

}
