/*
 * Implements the object pool by keeping nothing, so get always misses and put discards its
 * argument.
 */
package com.ibm.ws.sip.stack.util;

/**
 * A pool that keeps nothing and leaves objects to the garbage collector.
 */
public class HeapObjectPool<T> implements ObjectPool<T>
{
	/** Always null: nothing is pooled. */
	public T get()
	{
		return null;
	}

	/** Drop the object. */
	public void put(T object)
	{
	}
}
