/*
 * Presents an owner's stored entries as a Collection keyed by a string that each subclass derives
 * from an entry, loading the entries lazily and caching them. Every read goes through
 * getInflatedInternalCollection, which calls retrieveAllEntries only while the cache is null and
 * stores the result with setInternalCollection; size, contains, iteration and toArray all work on
 * that cache. Writes go to persistEntries first, and what it returns is merged into the cache only
 * if the cache is already loaded. getCollection copies the cache into a fresh map from the
 * supplier, so changing the returned map leaves the cache untouched. removeAll and retainAll throw
 * UnsupportedOperationException, and clear deletes all stored entries.
 */
package com.brilabex.persistence.common.dao.characteristics;

import com.brilabex.persistence.common.BaseIdToken;
import com.brilabex.persistence.common.dao.BaseModelDao;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public abstract class BaseCharacteristicCollectionDao<T extends Comparable<T>, E, C extends Map<String, E>> extends BaseModelDao implements ICharacteristicCollectionDao<T, E, C> {

    private BaseIdToken<T>  _ownerId;

    public BaseCharacteristicCollectionDao(BaseIdToken<T> ownerId) {
        _ownerId = ownerId;
    }

    @Override
    public BaseIdToken<T> getOwnerId() { return _ownerId; }

    protected abstract Supplier<C> getCollectionSupplier();
    protected abstract String getCollectionKey(E entry);
    protected abstract C getInternalCollection();
    protected abstract void setInternalCollection(C internalCollection);
    protected abstract C retrieveAllEntries();

    /**
     * A null cache means not yet loaded; once retrieveAllEntries returns a non-null map, every
     * later read reuses it without querying again.
     */
    protected C getInflatedInternalCollection() {
        C internalCollection = getInternalCollection();
        if(Objects.isNull(internalCollection)) {
            internalCollection = retrieveAllEntries();
            setInternalCollection(internalCollection);
        }

        return internalCollection;
    }

    @Override
    public C getCollection() {
        C externalCollection = getCollectionSupplier().get();
        externalCollection.putAll(getInflatedInternalCollection());
        return externalCollection;
    }

    protected abstract C persistEntries(C collection);

    @Override
    public boolean add(E object) {
        // Wraps the single entry in a one-entry map keyed by getCollectionKey so it takes the same
        // persistence path as a bulk add.
        C newCol = getCollectionSupplier().get();
        newCol.put(getCollectionKey(object), object);
        return addAll(newCol);
    }

    /*****************************************************************************************************************
     ** Reports a change whenever entries were given, whether or not they were already present.
     *****************************************************************************************************************/
    @Override
    public boolean addAll(C collection) {
        C persistedCollection = persistEntries(collection);

        // The cache takes the map persistEntries returned, not the input, and only when it is
        // already loaded; an unloaded cache stays null so the next read fetches everything, these
        // entries included.
        C internalCollection = getInternalCollection();
        if(Objects.nonNull(internalCollection)) {
            internalCollection.putAll(persistedCollection);
        }
        return !collection.isEmpty();
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        C newCol = getCollectionSupplier().get();
        // Entries with equal keys collapse: with two entries named "a", the second replaces the
        // first in newCol and only it is persisted.
        collection.stream().forEach(object -> newCol.put(getCollectionKey(object), object));
        return addAll(newCol);
    }

    @Override
    public int size() {
        return getInflatedInternalCollection().size();
    }

    @Override
    public boolean isEmpty() {
        return getInflatedInternalCollection().isEmpty();
    }

    @Override
    public boolean contains(Object object) {
        try {
            // The unchecked cast does not fail by itself; a ClassCastException arises when a
            // subclass's getCollectionKey receives another type, and that case counts as not
            // contained.
            return getInflatedInternalCollection().containsKey(getCollectionKey((E) object));
        } catch(ClassCastException cce) {
            return false;
        }
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        try {
            // One element of the wrong type makes the whole result false. Only keys are compared,
            // so an entry with the same name but other content counts as present.
            Set<String> keys = collection.stream().map(object -> getCollectionKey((E)object)).collect(Collectors.toSet());
            return getInflatedInternalCollection().keySet().containsAll(keys);
        } catch(ClassCastException cce) {
            return false;
        }
    }

    @Override
    public Iterator<E> iterator() {
        return getInflatedInternalCollection().values().iterator();
    }

    @Override
    public Object[] toArray() {
        return getInflatedInternalCollection().values().toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return getInflatedInternalCollection().values().toArray(array);
    }

    @Override
    public boolean remove(Object object) {
        return removeAll(Arrays.asList(object));
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    protected abstract void deleteAllEntries();

    @Override
    public void clear() {
        // Storage is cleared before the cache, so a throwing delete leaves the cache as it was; an
        // unloaded cache stays null and the next read reloads it from storage.
        deleteAllEntries();
        C internalCollection = getInternalCollection();
        if(Objects.nonNull(internalCollection)) {
            internalCollection.clear();
        }
    }
}
