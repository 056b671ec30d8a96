/*
 * Single-characteristic DAO whose characteristic is a RemoteServiceBinding.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.things.bindings.RemoteServiceBinding;

public abstract interface IRemoteServiceBindingDao
        extends ICharacteristicDao<RemoteServiceBinding>
{}
