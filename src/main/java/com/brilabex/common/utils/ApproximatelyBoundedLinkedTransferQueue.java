package com.brilabex.common.utils;

import java.util.Collection;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A LinkedTransferQueue for thread pool executors whose {@link #offer(Object)} refuses elements
 * once about maxQueueSize of them are queued, so that the executor starts extra threads and then
 * rejects work instead of queueing without end.
 * <p>
 * The element count is kept in a counter instead of walking the list (LinkedTransferQueue.size()
 * is linear). The counter is updated by offer and by the removal methods the executors use; it is
 * checked against the real size only when it reaches the bound, so the bound is approximate.
 */
public class ApproximatelyBoundedLinkedTransferQueue<E> extends LinkedTransferQueue<E>
{
	private static final long serialVersionUID = 1L;

	/**
	 * offer compares with >=, so a bound of 0 or less refuses every offer.
	 */
	private final int _maxQueueSize;
	private final AtomicInteger _count = new AtomicInteger(0);

	public ApproximatelyBoundedLinkedTransferQueue(int maxQueueSize)
	{
		_maxQueueSize = maxQueueSize;
	}

	/**
	 * @return the number of queued elements above which offer refuses new ones.
	 */
	public int getMaxQueueSize()
	{
		return _maxQueueSize;
	}

	@Override
	public boolean offer(E e)
	{
		// Removals that bypass the overrides below, such as through an iterator, leave the counter
		// high. It is therefore trusted only while it is below the bound.
		if (_count.get() >= _maxQueueSize)
		{
			// Re-synchronise the counter with the real size before refusing.
			int size = super.size();
			_count.set(size);
			if (size >= _maxQueueSize)
				return false;
		}
		// This is not atomic with the check above, so concurrent offers can push the queue a
		// little past the bound.
		_count.incrementAndGet();
		return super.offer(e);
	}

	private void removed(int count)
	{
		// Clamped at zero, so elements that offer never counted cannot drive the counter negative.
		if (count > 0)
			_count.updateAndGet(value -> Math.max(0, value - count));
	}

	@Override
	public E poll()
	{
		E e = super.poll();
		if (e != null)
			removed(1);
		return e;
	}

	@Override
	public E poll(long timeout, TimeUnit unit) throws InterruptedException
	{
		E e = super.poll(timeout, unit);
		if (e != null)
			removed(1);
		return e;
	}

	@Override
	public E take() throws InterruptedException
	{
		// take always returns an element, so the count drops every time.
		E e = super.take();
		removed(1);
		return e;
	}

	@Override
	public boolean remove(Object o)
	{
		boolean result = super.remove(o);
		if (result)
			removed(1);
		return result;
	}

	@Override
	public int drainTo(Collection<? super E> c)
	{
		int count = super.drainTo(c);
		removed(count);
		return count;
	}

	@Override
	public int drainTo(Collection<? super E> c, int maxElements)
	{
		int count = super.drainTo(c, maxElements);
		removed(count);
		return count;
	}
}
