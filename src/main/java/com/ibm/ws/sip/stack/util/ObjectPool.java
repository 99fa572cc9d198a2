package com.ibm.ws.sip.stack.util;

/**
 * A pool of reusable objects.
 */
public interface ObjectPool<T>
{
	/** Take an object from the pool, or null if the pool is empty. */
	T get();

	/** Return an object to the pool. */
	void put(T object);
}
