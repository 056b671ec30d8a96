/*
 * Keeps a process-wide registry of store caches, one per ancestor class key, plus the base
 * behaviour of a cache holding a single non-null store. initialize builds the cache by reflection
 * from a class name with the store as constructor argument and registers it; getInstance looks it
 * up afterwards and throws IllegalStateException before that. A cache whose runtime class
 * implements Immutable refuses setStore; otherwise the held store can be swapped.
 */
package com.brilabex.store.impl;

import com.brilabex.common.utils.ClassUtils;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.store.IStore;
import com.brilabex.store.IStoreCache;
import com.brilabex.store.IStoreInitializationData;
import com.brilabex.store.Immutable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractStoreCache<S extends IStore<D>, D extends IStoreInitializationData<?>>
implements IStoreCache<S, D> {

  /**
   * Shared by every cache subclass; ConcurrentHashMap lets getInstance read without the lock that
   * initialize holds.
   */
  @SuppressWarnings("unchecked")
  private static final Map<Class<? extends IStoreCache<? extends IStore<? extends IStoreInitializationData<?>>, ? extends IStoreInitializationData<?>>>,
  IStoreCache<? extends IStore<? extends IStoreInitializationData<?>>, ? extends IStoreInitializationData<?>>>
  storeCachesByStoreCacheAncestorClass = new ConcurrentHashMap();

  /**
   * Synchronized so the check-then-put below is atomic and two concurrent calls for the same key
   * cannot both register.
   */
  @SuppressWarnings("unchecked")
  public static final synchronized <C extends IStoreCache<S, D>, S extends IStore<D>, D extends IStoreInitializationData<?>>
  void initialize(Class<C> storeCacheAncestorClass, String storeCacheClassName, S store) {

    ArgumentValidator.checkNotNull(storeCacheAncestorClass, "Argument [storeCacheAncestorClass] can not be null.");
    ArgumentValidator.checkNotNull(storeCacheClassName, "Argument [storeCacheClassName] can not be null.");
    ArgumentValidator.checkNotNull(store, "Argument [store] can not be null.");

    C storeCache = (C)storeCachesByStoreCacheAncestorClass.get(storeCacheAncestorClass);
    if (null != storeCache) {
      throw new IllegalStateException(
        "Initialization for Store Cache [" + storeCacheAncestorClass.getName() + "] can be performed only once.");
    }
    // Any failure here, including the ClassCastException thrown just below, is rewrapped as an
    // IllegalArgumentException naming the requested class.
    try {
      // The constructor is requested by the store's runtime class, not by S.
      Class<?>[] parameterTypes = new Class[]{ store.getClass() };
      Object[] parameterValues = new Object[]{ store };
      storeCache = ClassUtils.newInstance(
        storeCacheClassName, parameterTypes, parameterValues, storeCacheAncestorClass);
      if (!(storeCache instanceof AbstractStoreCache)) {
        throw new ClassCastException("Store Cache class [" + storeCache.getClass().getName() +
          "] does not extend [" + AbstractStoreCache.class.getName() + "].");
      }
    }
    catch (Throwable e) {
      String msg = "Can not instantiate Store Cache [" + storeCacheClassName + "]: " + e.getMessage();
      throw new IllegalArgumentException(msg, e);
    }
    // Registration happens only after a successful build, so a failed attempt leaves the key free
    // for a retry.
    storeCachesByStoreCacheAncestorClass.put(storeCacheAncestorClass, storeCache);
  }

  @SuppressWarnings("unchecked")
  public static final <C extends IStoreCache<S, D>, S extends IStore<D>, D extends IStoreInitializationData<?>>
  C getInstance(Class<C> storeCacheAncestorClass) {

    ArgumentValidator.checkNotNull(storeCacheAncestorClass, "Argument [storeCacheClass] can not be null.");

    C storeCache = (C)storeCachesByStoreCacheAncestorClass.get(storeCacheAncestorClass);
    if (null == storeCache) {
      throw new IllegalStateException("Store Cache [" + storeCacheAncestorClass.getName() + "] not yet initialized.");
    }
    return storeCache;
  }

  /**
   * Evaluated against the runtime subclass, so a subclass that implements Immutable is immutable
   * from construction on.
   */
  private final boolean immutable = (this instanceof Immutable);
  private S store;
  private final String className = this.getClass().getName();

  protected AbstractStoreCache(S store) {
    ArgumentValidator.checkNotNull(store, "Argument [store] can not be null.");
    this.store = store;
  }

  public final boolean isImmutable() {
    return immutable;
  }

  public final S getStore() {
    return store;
  }

  /**
   * Null is rejected before the immutability check, so a null passed to an immutable cache fails
   * with the validator's error.
   */
  public final void setStore(S store) {
    ArgumentValidator.checkNotNull(store, "Argument [store] can not be null.");
    failIfImmutable();
    this.store = store;
  }

  protected final void failIfImmutable() {
    if (isImmutable()) {
      throw new UnsupportedOperationException(
        "Immutable Store Cache [" + this.toString() + "] can not be modified.");
    }
  }

  /**
   * Uses only runtime class name and immutability, matching equals; for a mutable cache the result
   * is 31 * (31 + nameHash) + 1237.
   */
  @Override
  public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((className == null) ? 0 : className.hashCode());
      result = prime * result + (immutable ? 1231 : 1237);
      return result;
  }

  /**
   * Two caches are equal when they share runtime class and immutability; the held store is
   * ignored.
   */
  @Override
  public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (!(obj instanceof AbstractStoreCache)) {
        return false;
      }
      AbstractStoreCache<?, ?> other = (AbstractStoreCache<?, ?>)obj;
      if (className == null) {
          if (other.className != null) {
            return false;
          }
      } else if (!className.equals(other.className)) {
          return false;
      }
      if (immutable != other.immutable) {
          return false;
      }
      return true;
  }

  /**
   * The store's own toString is embedded unquoted, and failIfImmutable puts this text in its error
   * message.
   */
  @Override
  public String toString() {
    return "{\"class\":\"" + this.getClass().getName() + "\",\"properties\":{" +
      "\"immutable\":" + immutable + "," + "\"store\":" + store + "}}";
  }

}
