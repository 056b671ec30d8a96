/*
 * Describes a stored data item returned by a search, adding its source, timestamp, container
 * details, parent lookups and access to the persisted object through get().
 */
package com.brilabex.persistence.search;

import com.brilabex.persistence.common.IPersistableObject;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

import org.joda.time.DateTime;

public interface IDataElement extends IElement {
  public String getSource();

  public String getParentName(BrilabexRelationshipTypes relationshipType);

  public String getContainerName();

  public String getContainerID();

  public BrilabexRelationshipTypes getContainerType();

  public DateTime getTimeStamp();

  public IPersistableObject<?> get();

  public String getParentId();

  public IElement getParent();
  
  /**
   * Looks up a parent by relationship type, unlike getParent, which takes no arguments.
   */
  public IElement getTypedParent(BrilabexRelationshipTypes relType);
}
