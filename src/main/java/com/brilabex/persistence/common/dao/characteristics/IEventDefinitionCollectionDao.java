/*
 * Collection DAO for an owner's event definitions, read and written as an
 * EventDefinitionCollection.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.collections.EventDefinitionCollection;

public abstract interface IEventDefinitionCollectionDao<T extends Comparable<T>>
        extends ICharacteristicCollectionDao<T, EventDefinition, EventDefinitionCollection>
{}
