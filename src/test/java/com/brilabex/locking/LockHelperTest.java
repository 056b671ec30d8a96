/*
 * Each test takes every lease of a named LocalSemaphore on the test thread and starts a second
 * thread that asks LockHelper for the same name. It waits until that thread is parked, interrupts
 * it, and checks that none of the held leases were freed before releasing its own.
 */
package com.brilabex.locking;

import static org.junit.Assert.assertEquals;

import com.brilabex.testsupport.TemporaryPlatform;

import org.junit.Test;

/** A caller interrupted while it waits for a lock leaves the lock held by another caller held. */
public class LockHelperTest {

	@Test
	public void interruptedMutexWaiterLeavesTheMutexHeld() throws Exception {
		TemporaryPlatform.start();
		LocalSemaphore holder = new LocalSemaphore("LockHelperTest.mutex", 1);
		holder.lock();
		Thread waiter = new Thread(() -> {
			try {
				LockHelper.withMutex("LockHelperTest.mutex", () -> { });
			} catch (Exception expected) {
			}
		});
		waiter.start();
		// Polling getState until WAITING makes sure the interrupt lands while the waiter is
		// blocked on the lock, rather than before it has reached it.
		while (waiter.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		waiter.interrupt();
		waiter.join();
		assertEquals(0, holder.availableLocks());
		holder.unlock();
	}

	@Test
	public void interruptedSemaphoreWaiterLeavesTheLeasesHeld() throws Exception {
		TemporaryPlatform.start();
		LocalSemaphore holders = new LocalSemaphore("LockHelperTest.semaphore", 2);
		holders.lock();
		holders.lock();
		Thread waiter = new Thread(() -> {
			try {
				LockHelper.withSemaphore("LockHelperTest.semaphore", 2, () -> { });
			} catch (Exception expected) {
			}
		});
		waiter.start();
		while (waiter.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		waiter.interrupt();
		waiter.join();
		assertEquals(0, holders.availableLocks());
		holders.unlock();
		holders.unlock();
	}
}
