/*
 * Wires the factory and cache registries together in a fixed order: register the factory, fetch it
 * back, have it build a store, then register the cache around that store.
 */
package com.brilabex.store;

public class StoreInitializationHelper {

  public static final <F extends IStoreFactory<S, D>, C extends IStoreCache<S, D>, S extends IStore<D>, D extends IStoreInitializationData<?>>
  void initialize(Class<F> storeFactoryAncestorClass, Class<S> storeAncestorClass, Class<C> storeCacheAncestorClass,
    String storeFactoryClassName, String storeClassName, String storeCacheClassName)
    throws Exception {

    IStoreFactory.<F, S, D>initialize(
      storeFactoryAncestorClass, storeAncestorClass, storeFactoryClassName, storeClassName);
    F storeFactory = IStoreFactory.<F, S, D>getInstance(storeFactoryAncestorClass);

    // Any exception from loading data or building the store propagates from here, leaving the
    // factory registered but no cache registered.
    S store = storeFactory.createStore();

    IStoreCache.<C, S, D>initialize(storeCacheAncestorClass, storeCacheClassName, store);
  }

  protected StoreInitializationHelper()
  {
  }

}
