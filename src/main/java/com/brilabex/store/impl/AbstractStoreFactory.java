/*
 * Keeps a process-wide registry of store factories, one per ancestor class key, and the base logic
 * that turns loaded initialization data into a new store. initialize resolves the store class by
 * name, checks its ancestry, builds the factory by reflection with that class as constructor
 * argument and registers it; getInstance returns it afterwards. createStore then asks the subclass
 * for data and reflectively constructs the store class with it.
 */
package com.brilabex.store.impl;

import com.brilabex.common.utils.ClassUtils;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.store.IStore;
import com.brilabex.store.IStoreFactory;
import com.brilabex.store.IStoreInitializationData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractStoreFactory<S extends IStore<D>, D extends IStoreInitializationData<?>>
  implements IStoreFactory<S, D> {

  /**
   * Shared by all factory subclasses; ConcurrentHashMap lets getInstance read without the class
   * lock that initialize holds.
   */
  @SuppressWarnings("unchecked")
  private static final Map<Class<? extends IStoreFactory<? extends IStore<? extends IStoreInitializationData<?>>, ? extends IStoreInitializationData<?>>>,
  IStoreFactory<? extends IStore<? extends IStoreInitializationData<?>>, ? extends IStoreInitializationData<?>>>
  storeFactoriesByStoreFactoryAncestorClass = new ConcurrentHashMap();

  /**
   * Synchronized so two callers cannot both pass the once-only check for the same key.
   */
  @SuppressWarnings("unchecked")
  public static final synchronized <F extends IStoreFactory<S, D>, S extends IStore<D>, D extends IStoreInitializationData<?>>
  void initialize(Class<F> storeFactoryAncestorClass, Class<S> storeAncestorClass,
    String storeFactoryClassName, String storeClassName) {

    ArgumentValidator.checkNotNull(storeFactoryAncestorClass, "Argument [storeFactoryAncestorClass] can not be null.");
    ArgumentValidator.checkNotNull(storeAncestorClass, "Argument [storeAncestorClass] can not be null.");
    ArgumentValidator.checkNotNull(storeFactoryClassName, "Argument [storeFactoryClassName] can not be null.");
    ArgumentValidator.checkNotNull(storeClassName, "Argument [storeClassName] can not be null.");

    F storeFactory = (F)storeFactoriesByStoreFactoryAncestorClass.get(storeFactoryAncestorClass);
    if (null != storeFactory) {
      throw new IllegalStateException(
        "Initialization for Store Factory [" + storeFactoryAncestorClass.getName() + "] can be performed only once.");
    }
    Class<S> storeClass;
    try {
      // Class.forName also initializes the class, so a missing class or a failing static
      // initializer lands in the catch below.
      storeClass = (Class<S>)Class.forName(storeClassName);
      // The store class must be assignable to both the given ancestor and AbstractStore; failing
      // either check throws here and is rewrapped below.
      if (!(storeAncestorClass.isAssignableFrom(storeClass)) ||
        !(AbstractStore.class.isAssignableFrom(storeClass))) {
        throw new ClassCastException("Store class [" + storeClass.getName() +
          "] is not a subclass of both [" + AbstractStore.class.getName() +
          "] and ancestor class [" + storeAncestorClass.getName() + "].");
      }
    }
    catch (Throwable e) {
      // The cause's message is appended only when non-null; otherwise the text ends with a period.
      String emsg = e.getMessage();
      String msg = "Store Factory [" + storeFactoryClassName + "] will not be able to use Store [" +
        storeClassName + "]" + (null != emsg ? ": " + emsg : ".");
      throw new IllegalArgumentException(msg, e);
    }
    try {
      // storeClass.getClass() is Class itself, so the factory constructor is requested by a single
      // Class parameter, matching AbstractStoreFactory(Class<S>).
      Class<?>[] parameterTypes = new Class[]{ storeClass.getClass() };
      Object[] parameterValues = new Object[]{ storeClass };
      storeFactory = ClassUtils.newInstance(
        storeFactoryClassName, parameterTypes, parameterValues, storeFactoryAncestorClass);
      if (!(storeFactory instanceof AbstractStoreFactory)) {
        throw new ClassCastException("Store Factory class [" + storeFactory.getClass().getName() +
          "] does not extend [" + AbstractStoreFactory.class.getName() + "].");
      }
    }
    catch (Throwable e) {
      String msg = "Can not instantiate Store Factory [" + storeFactoryClassName + "]: " + e.getMessage();
      throw new IllegalArgumentException(msg, e);
    }
    // Reached only when both steps succeeded, so a failed call leaves the key free for another
    // attempt.
    storeFactoriesByStoreFactoryAncestorClass.put(storeFactoryAncestorClass, storeFactory);
  }

  @SuppressWarnings("unchecked")
  public static final <F extends IStoreFactory<S, D>, S extends IStore<D>, D extends IStoreInitializationData<?>>
  F getInstance(Class<F> storeFactoryAncestorClass) {

    ArgumentValidator.checkNotNull(storeFactoryAncestorClass, "Argument [storeFactoryAncestorClass] can not be null.");

    F storeFactory = (F)storeFactoriesByStoreFactoryAncestorClass.get(storeFactoryAncestorClass);
    if (null == storeFactory) {
      throw new IllegalStateException("Store Factory [" + storeFactoryAncestorClass.getName() + "] not yet initialized.");
    }
    return storeFactory;
  }

  private final Class<S> storeClass;
  private final String className = this.getClass().getName();

  protected AbstractStoreFactory(Class<S> storeClass) {
    ArgumentValidator.checkNotNull(storeClass, "Argument [storeClass] can not be null.");
    this.storeClass = storeClass;
  }

  /**
   * Each call reloads initialization data and builds a fresh store; exceptions from the subclass
   * hook propagate unwrapped.
   */
  public final S createStore()
  throws Exception {

    D storeInitializationData = loadStoreInitializationData();
    if (null == storeInitializationData) {
      throw new IllegalStateException(
        "The [loadStoreInitializationData()] method of Store Factory [" + this.toString() + "] can not return null.");
    }
    // The store constructor is requested by the data object's runtime class rather than by D.
    Class<?>[] parameterTypes = new Class[]{ storeInitializationData.getClass() };
    Object[] parameterValues = new Object[]{ storeInitializationData };
    String storeClassName = storeClass.getName();
    return ClassUtils.newInstance(storeClassName, parameterTypes, parameterValues, storeClass);
  }

  /**
   * Subclass hook supplying the store's data; returning null makes createStore throw
   * IllegalStateException.
   */
  protected abstract D loadStoreInitializationData() throws Exception;

  /**
   * Only the runtime class name counts, so the hash is 31 + nameHash and storeClass is ignored, as
   * in equals.
   */
  @Override
  public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((className == null) ? 0 : className.hashCode());
      return result;
  }

  /**
   * Factories of the same runtime class are equal regardless of which store class they build.
   */
  @Override
  public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (!(obj instanceof AbstractStoreFactory)) {
        return false;
      }
      AbstractStoreFactory<?, ?> other = (AbstractStoreFactory<?, ?>)obj;
      if (className == null) {
          if (other.className != null) {
            return false;
          }
      } else if (!className.equals(other.className)) {
          return false;
      }
      return true;
  }

  @Override
  public String toString() {
    return "{\"class\":\"" + this.getClass().getName() + "\",\"properties\":{" +
      "\"storeClass\":\"" + storeClass.getName() + "\"}}";
  }

}
