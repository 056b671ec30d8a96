/*
 * Store contract, typed by its initialization data type, exposing one immutability flag.
 */
package com.brilabex.store;

public interface IStore<D extends IStoreInitializationData<?>> {

  boolean isImmutable();

}
