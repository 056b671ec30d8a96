package com.brilabex.utils;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class used to make standard lazy-initialization of variables (where a check is made to see if the variable is uninitialized,
 * uninitialized variables are then given an initialization value) thread-safe.
 *
 * Single-check lazy-initialization of variables should be done in all applicable situations so long as the perfomance impact
 * of the lazy-initialization is acceptable to the developer.  For classes which are not singleton, using a double-check
 * lazy-initialization for a variable should be done on a case by case basis depending on whether or not there is a danger
 * of threads reading the variable while another thread is in process of setting its value.
 */
public class ThreadSafeLazyInitializer {
	/**
	 * Logger for this class.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(ThreadSafeLazyInitializer.class);
	/**
	 * Enumeration denoting the locking object used for singleton locking;  Enum singletons are thread-safe.
	 */
	private enum InternalSingletonLock {
		/**
		 * One lock shared across the JVM by every singleton-lock call. Unrelated initializations
		 * that use it wait on each other.
		 */
		INSTANCE;
		
		@Override
		public final String toString() {
			// Gives the lock a readable name in the trace logs.
			return ThreadSafeLazyInitializer.class.getSimpleName() + "." + this.getClass().getSimpleName();
		}
	}
	/**
	 * Performs lazy-initialization in a thread-safe manner.  If currently set value is {@code null}, a separate thread-safe lazy
	 * initialization is applied.  It is anticipated that developers will provide a lock to a {@code static Object} in this method
	 * when using this method to perform lazy-initializations within an individual class. If lock to lazy-initialize is ever made
	 * outside of the class, developers should use the singleton lock version of this method.
	 * 
	 * @param <T> The {@code Class} type of the value to be lazy instantiated.
	 * @param getter Gets the currently-set value of the lazy instance.
	 * @param instantiator Instantiates the resulting lazy instance.
	 * @param setter Sets the value of the lazy instance.
	 * @param lockObject The {@code Object} to perform the lock upon.
	 * @return The lazy-instance.
	 */
	public static final <T> T get(final Supplier<T> getter, final Supplier<T> instantiator, final Consumer<T> setter, final Object lockObject) {
		// Fast path without locking. As with any double-checked initialization, the getter should
		// read a volatile or otherwise safely published field, so other threads see a fully built
		// value.
		T result = getter.get();
		
		if (null == result) {
			LOG.trace("Locking [{}] in order to perform a lazy-initialization.", lockObject);
			
			synchronized (lockObject) {
				// Read again under the lock, because another thread may have set the value while
				// this one waited.
				result = getter.get();
				
				if (null == result) {
					LOG.trace("Within lock [{}]: Performing a lazy-initialization.", lockObject);
					// The instantiator runs while the lock is held. If it takes other locks that
					// another holder of this lock waits on, the threads can deadlock.
					result = instantiator.get();
					LOG.trace("Within lock [{}], A lazy-initialization was performed. Setting value of lazy instance to [{}].", lockObject, result);
					// If the instantiator returns null, null is stored and returned, and the next
					// call instantiates again.
					setter.accept(result);
					LOG.trace("Within lock [{}], A lazy instance value was set to [{}].", lockObject, result);
				}
				else {
					LOG.trace("Within lock [{}]: A lazy-initialization was not actually required because it was concurrently "
							+ "performed by another thread while we were waiting for the lock. Returning value from that "
							+ "lazy-initialization.", lockObject);
				}
			}
			
			LOG.trace("Unlocking [{}].", lockObject);
		}
		
		return result;
	}
	/**
	 * Performs lazy-initialization in a thread-safe manner.  If currently set value is {@code null}, a separate thread-safe lazy
	 * initialization is applied.  This instance is used as the lock.
	 * 
	 * @param <T> The {@code Class} type of the value to be lazy instantiated.
	 * @param getter Gets the currently-set value of the lazy instance.
	 * @param instantiator Instantiates the resulting lazy instance.
	 * @param setter Sets the value of the lazy instance.
	 * @return The lazy-instance.
	 */
	public final <T> T get(final Supplier<T> getter, final Supplier<T> instantiator, final Consumer<T> setter) {
		// Locks on this instance, so only callers sharing the same initializer object wait on each
		// other.
		return ThreadSafeLazyInitializer.get(getter, instantiator, setter, this);
	}
	/**
	 * Performs lazy-initialization in a thread-safe manner.  If currently set value is {@code null}, a separate thread-safe lazy
	 * initialization is applied.  A shared lock used for lazy-initialization of singletons is used.
	 * 
	 * @param <T> The {@code Class} type of the value to be lazy instantiated.
	 * @param getter Gets the currently-set value of the lazy instance.
	 * @param instantiator Instantiates the resulting lazy instance.
	 * @param setter Sets the value of the lazy instance.
	 * @return The lazy-instance.
	 */
	public static final <T> T getUsingSingletonLock(final Supplier<T> getter, final Supplier<T> instantiator, final Consumer<T> setter) {
		return ThreadSafeLazyInitializer.get(getter, instantiator, setter, InternalSingletonLock.INSTANCE);
	}
	/**
	 * Performs a thread-safe set of value.  Can be used to set values within lazy-initialization methods.  <b>Should not be used
	 * as an alternative to traditional {@code synchronized} blocks.</b>  It is anticipated that developers will provide a lock to 
	 * a {@code static Object} in this method when using this method to set a lazy-initialized variable within an individual class.
	 * If lock is to used outside of the class, developers should use the singleton lock version of this method.
	 * 
	 * @param <T> The {@code Class} type of the value to be set.
	 * @param value The value to be set.
	 * @param setter Sets the value of the lazy-initialized variable.
	 * @param lockObject The {@code Object} to perform the lock upon.
	 */
	public static final <T> void set(final T value, final Consumer<T> setter, final Object lockObject) {
		LOG.trace("Locking [{}] in order to perform a set to value [{}].", lockObject, value);
		
		// Always locks and always overwrites. There is no null check here, unlike get.
		synchronized (lockObject) {
			LOG.trace("Within lock [{}]: Performing a set to value [{}]", lockObject, value);
			setter.accept(value);
			LOG.trace("Within lock [{}], A set to value [{}] was performed.", lockObject, value);
		}
	}
	/**
	 * Performs a thread-safe set of value.  Can be used to set values within lazy-initialization methods.  <b>Should not be used
	 * as an alternative to traditional {@code synchronized} blocks.</b>  This instance is used as the lock.
	 * 
	 * @param <T> The {@code Class} type of the value to be set.
	 * @param value The value to be set.
	 * @param setter Sets the value of the lazy-initialized variable.
	 */
	public final <T> void set(final T value, final Consumer<T> setter) {
		ThreadSafeLazyInitializer.set(value, setter, this);
	}
	/**
	 * Performs a thread-safe set of value.  Can be used to set values within lazy-initialization methods.  <b>Should not be used
	 * as an alternative to traditional {@code synchronized} blocks.</b>  As a shared singleton lock is used, care must be applied
	 * when using this method if code exists outside of the class which could result in deadlocks (EG one thread holding onto
	 * singleton lock and waiting for a second lock to be released while the second thread owns the second lock and is waiting
	 * for the first lock to be released).
	 * 
	 * @param <T> The {@code Class} type of the value to be set.
	 * @param value The value to be set.
	 * @param setter Sets the value of the lazy-initialized variable.
	 */
	public static final <T> void setUsingSingletonLock(final T value, Consumer<T> setter) {
		// Shares its lock with getUsingSingletonLock, so sets wait on initializations running
		// elsewhere, and the other way round.
		ThreadSafeLazyInitializer.set(value, setter, InternalSingletonLock.INSTANCE);
	}
}
