/*
 * Contract for a holder of one current store, with static entry points that delegate to
 * AbstractStoreCache's registry keyed by an ancestor class: initialize registers a cache once per
 * ancestor class, and getInstance then returns that registered cache.
 */
package com.brilabex.store;

import com.brilabex.store.impl.AbstractStoreCache;

public interface IStoreCache<S extends IStore<D>, D extends IStoreInitializationData<?>> {

  public static <C extends IStoreCache<S, D>, S extends IStore<D>, D extends IStoreInitializationData<?>>
  void initialize(Class<C> storeCacheAncestorClass, String storeCacheClassName, S store) {
    AbstractStoreCache.initialize(storeCacheAncestorClass, storeCacheClassName, store);
  }

  public static <C extends IStoreCache<S, D>, S extends IStore<D>, D extends IStoreInitializationData<?>>
  C getInstance(Class<C> storeCacheAncestorClass) {
    return AbstractStoreCache.getInstance(storeCacheAncestorClass);
  }

  S getStore(); // may never be NULL

  void setStore(S store);

  boolean isImmutable();

}
