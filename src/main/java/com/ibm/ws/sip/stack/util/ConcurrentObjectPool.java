/*
 * Keeps reusable objects in a fixed-size ArrayBlockingQueue, whose non-blocking poll and offer
 * mean that neither get nor put ever waits for another thread.
 */
package com.ibm.ws.sip.stack.util;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * A thread-safe pool of at most a given number of objects.
 */
public class ConcurrentObjectPool<T> implements ObjectPool<T>
{
	/** The pooled objects. */
	private final ArrayBlockingQueue<T> m_objects;

	/** Create a pool that holds at most capacity objects. */
	public ConcurrentObjectPool(int capacity)
	{
		// The capacity must be at least 1, or the queue constructor throws
		// IllegalArgumentException.
		m_objects = new ArrayBlockingQueue<T>(capacity);
	}

	/** Take an object from the pool, or null if the pool is empty. */
	public T get()
	{
		return m_objects.poll();
	}

	/** Return an object to the pool; dropped if the pool is full. */
	public void put(T object)
	{
		// A null object makes offer throw NullPointerException.
		m_objects.offer(object);
	}
}
