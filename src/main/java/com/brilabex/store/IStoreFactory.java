/*
 * Contract for a factory that builds a store, plus static entry points delegating to
 * AbstractStoreFactory's registry: initialize registers one factory per ancestor class from class
 * names, and getInstance later returns it so createStore can be called.
 */
package com.brilabex.store;

import com.brilabex.store.impl.AbstractStoreFactory;

public interface IStoreFactory<S extends IStore<D>, D extends IStoreInitializationData<?>> {

  public static <F extends IStoreFactory<S, D>, S extends IStore<D>, D extends IStoreInitializationData<?>>
  void initialize(Class<F> storeFactoryAncestorClass, Class<S> storeAncestorClass,
                  String storeFactoryClassName, String storeClassName) {
    AbstractStoreFactory.initialize(
      storeFactoryAncestorClass, storeAncestorClass, storeFactoryClassName, storeClassName);
  }

  public static <F extends IStoreFactory<S, D>, S extends IStore<D>, D extends IStoreInitializationData<?>>
  F getInstance(Class<F> storeFactoryAncestorClass) {
    return AbstractStoreFactory.getInstance(storeFactoryAncestorClass);
  }

  S createStore() throws Exception;

}
