/*
 * Collection DAO for an owner's service definitions, read and written as a
 * ServiceDefinitionCollection.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;

public abstract interface IServiceDefinitionCollectionDao<T extends Comparable<T>>
        extends ICharacteristicCollectionDao<T, ServiceDefinition, ServiceDefinitionCollection>
{}
