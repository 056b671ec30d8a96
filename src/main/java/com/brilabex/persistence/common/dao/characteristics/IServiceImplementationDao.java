/*
 * Single-characteristic DAO whose characteristic is a ServiceImplementation.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.implementation.ServiceImplementation;

public abstract interface IServiceImplementationDao
        extends ICharacteristicDao<ServiceImplementation>
{}
