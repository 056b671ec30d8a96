/*
 * Collection of one owner's characteristics, also readable or bulk-addable as a name-keyed map;
 * addAll takes a Map, overloading Collection.addAll.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.persistence.common.BaseIdToken;

import java.util.Collection;
import java.util.Map;

public abstract interface ICharacteristicCollectionDao <T extends Comparable<T>, E, C extends Map<String, E>>
        extends Collection<E>
{
    public abstract BaseIdToken<T> getOwnerId();

    public abstract C getCollection();

    public abstract boolean addAll(C collection);
}
