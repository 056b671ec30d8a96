/*
 * Single-characteristic DAO whose characteristic is a ServiceDefinition.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.metadata.ServiceDefinition;

public abstract interface IServiceDefinitionDao
        extends ICharacteristicDao<ServiceDefinition>
{}
