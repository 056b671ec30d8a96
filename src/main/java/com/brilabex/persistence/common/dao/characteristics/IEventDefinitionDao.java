/*
 * Single-characteristic DAO whose characteristic is an EventDefinition.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.metadata.EventDefinition;

public abstract interface IEventDefinitionDao
        extends ICharacteristicDao<EventDefinition>
{}
