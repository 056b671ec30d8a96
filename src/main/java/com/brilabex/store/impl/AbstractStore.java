package com.brilabex.store.impl;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.store.IStore;
import com.brilabex.store.IStoreInitializationData;
import com.brilabex.store.Immutable;

/**
 * Base of every Store. A Store reads its initialization data in its constructor; whether it is
 * immutable is fixed by the Immutable marker, as for Store Caches.
 */
public abstract class AbstractStore<D extends IStoreInitializationData<?>> implements IStore<D> {

  /**
   * Evaluated against the runtime class during construction, so every instance of an Immutable
   * subclass reports true and the value never changes.
   */
  private final boolean immutable = (this instanceof Immutable);

  protected AbstractStore(D storeInitializationData) {
    ArgumentValidator.checkNotNull(storeInitializationData, "Argument [storeInitializationData] can not be null.");
  }

  @Override
  public final boolean isImmutable() {
    return immutable;
  }

}
