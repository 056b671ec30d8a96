/*
 * Collection DAO for an owner's remote service bindings, read and written as a
 * RemoteServiceBindingCollection.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;

public abstract interface IRemoteServiceBindingCollectionDao<T extends Comparable<T>>
        extends ICharacteristicCollectionDao<T, RemoteServiceBinding, RemoteServiceBindingCollection>
{}
