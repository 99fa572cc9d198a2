/*
 * Returns the decimal text of integers, caching the texts of 0 to size - 1 without expiry and
 * converting all other values again on each call.
 */
package com.ibm.ws.sip.stack.util;

/**
 * A cache of the decimal text of small non-negative integers.
 */
public class IntegerCache extends LruCache<Integer, String>
{
	/** Integers from 0 up to this (excluded) are kept. */
	private final int m_size;

	/** Create a cache of at most capacity texts, for 0 <= n < size. */
	public IntegerCache(int size, int capacity)
	{
		super(capacity, -1);
		m_size = size;
	}

	/** Get the decimal text of n. */
	public String get(int n)
	{
		// With size 100, get(42) is cached while get(100) and get(-1) build a new string every
		// time, so the cache never holds keys outside the range.
		if (n < 0 || n >= m_size)
		{
			return Integer.toString(n);
		}
		String text = find(n);
		return text != null ? text : keep(n, Integer.toString(n));
	}
}
