/*
 * Collection DAO for an owner's service implementations, read and written as a
 * ServiceImplementationCollection.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.implementation.ServiceImplementation;
import com.brilabex.implementation.collections.ServiceImplementationCollection;

public abstract interface IServiceImplementationCollectionDao<T extends Comparable<T>>
        extends ICharacteristicCollectionDao<T, ServiceImplementation, ServiceImplementationCollection>
{}
