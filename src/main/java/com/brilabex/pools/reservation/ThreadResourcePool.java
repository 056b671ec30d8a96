package com.brilabex.pools.reservation;

import com.brilabex.common.lambda.ErrorableConsumer;
import com.brilabex.logging.LogUtilities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;

/**
 * A pool of at most {@code capacity} resources, each reserved by one thread at a time. A thread
 * keeps its resource until it has released it as often as it acquired it, so nested acquires on
 * one thread share a resource. Resources are created on demand; when all are reserved by other
 * threads, acquire waits for a release.
 *
 * @param <T> the resource type
 */
public class ThreadResourcePool<T> {
	private static final Logger LOG = LogUtilities.getInstance().getApplicationLogger(ThreadResourcePool.class);

	private final int capacity;
	private final Callable<T> factory;
	private final ErrorableConsumer<T> destroyer;

	/**
	 * Every resource in idle is also in all and held by no reservation. The size of all never
	 * exceeds capacity.
	 */
	private final Deque<T> idle = new ArrayDeque<>();
	private final List<T> all = new ArrayList<>();
	private final Map<Thread, Reservation<T>> reservations = new HashMap<>();

	private static final class Reservation<T> {
		private final T resource;
		private int count;

		private Reservation(T resource) {
			this.resource = resource;
		}
	}

	/**
	 * @param capacity  the most resources that may exist at once
	 * @param factory   creates a resource
	 * @param destroyer closes a resource that leaves the pool
	 */
	public ThreadResourcePool(int capacity, Callable<T> factory, ErrorableConsumer<T> destroyer) {
		if (capacity < 1) {
			throw new IllegalArgumentException("The pool capacity must be at least 1");
		}
		this.capacity = capacity;
		this.factory = factory;
		this.destroyer = destroyer;
	}

	/**
	 * Reserves a resource for the calling thread: the one it already holds, an idle one, or a new
	 * one while fewer than capacity exist. Otherwise waits until another thread releases one.
	 *
	 * @throws IllegalStateException if the resource cannot be created or the wait is interrupted
	 */
	public synchronized T acquire() {
		Thread thread = Thread.currentThread();
		Reservation<T> reservation = reservations.get(thread);
		// A loop rather than an if, because notifyAll wakes every waiter and another thread may
		// take the freed resource first.
		while (reservation == null) {
			T resource = idle.poll();
			if (resource == null && all.size() < capacity) {
				resource = create();
			}
			if (resource != null) {
				reservation = new Reservation<>(resource);
				reservations.put(thread, reservation);
			} else {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IllegalStateException("Interrupted while waiting for a pooled resource", e);
				}
			}
		}
		reservation.count++;
		return reservation.resource;
	}

	private T create() {
		try {
			// all grows only after the factory succeeds, so a failed create uses no capacity.
			T resource = factory.call();
			all.add(resource);
			return resource;
		} catch (Exception e) {
			throw new IllegalStateException("Unable to create a pooled resource", e);
		}
	}

	/**
	 * Ends one acquire of the resource by the calling thread; after the last one the resource is
	 * free for other threads. A resource the thread does not hold is ignored.
	 */
	public synchronized void release(T resource) {
		Thread thread = Thread.currentThread();
		Reservation<T> reservation = reservations.get(thread);
		// Compared by identity, so an equal but different object is ignored.
		if (reservation == null || reservation.resource != resource) {
			return;
		}
		if (--reservation.count == 0) {
			reservations.remove(thread);
			if (all.contains(resource)) {
				idle.add(resource);
			}
			notifyAll();
		}
	}

	/**
	 * Removes a broken resource from the pool, whoever holds it, and closes it. A later acquire
	 * creates a replacement.
	 */
	public synchronized void destroy(T resource) {
		if (all.remove(resource)) {
			idle.remove(resource);
			// The holder's later release finds no reservation and does nothing. Its next acquire
			// gets another resource.
			reservations.values().removeIf(reservation -> reservation.resource == resource);
			close(resource);
			notifyAll();
		}
	}

	/**
	 * Closes every resource of the pool and forgets all reservations.
	 */
	public synchronized void teardown() {
		for (T resource : all) {
			close(resource);
		}
		all.clear();
		idle.clear();
		reservations.clear();
		notifyAll();
	}

	private void close(T resource) {
		try {
			// Failures are logged and swallowed so that teardown still closes every resource.
			destroyer.accept(resource);
		} catch (Exception e) {
			LOG.debug("Unable to close a pooled resource: {}", e.getMessage(), e);
		}
	}
}
