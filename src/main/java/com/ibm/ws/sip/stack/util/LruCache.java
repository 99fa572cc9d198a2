/*
 * Backs every cache here with a LinkedHashMap in access order that drops its eldest entry once the
 * size passes the capacity, with all access under the object's monitor. Subclasses call find first
 * and, on a miss, compute the value and pass it to keep, which returns whichever value ends up
 * stored; each entry carries its own expiry time.
 */
package com.ibm.ws.sip.stack.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the caches: a thread-safe map of at most a given number of entries,
 * each kept for a given time, that drops the least recently used entry first.
 */
abstract class LruCache<K, V>
{
	/** A kept value and the System.nanoTime() it expires at. */
	private static class Entry<V>
	{
		/** The kept value. */
		final V m_value;

		/** Expiry time, unused when entries live for ever. */
		final long m_expiry;

		Entry(V value, long expiry)
		{
			m_value = value;
			m_expiry = expiry;
		}
	}

	/** The entries, in access order. */
	private final Map<K, Entry<V>> m_map;

	/** Time to live in nanoseconds: negative for ever, 0 not at all. */
	private final long m_ttl;

	/**
	 * Create a cache of at most capacity entries, each kept ttlSeconds (-1: for
	 * ever, 0: not at all).
	 */
	LruCache(final int capacity, int ttlSeconds)
	{
		// ttlSeconds 30 gives 30,000,000,000 ns; -1 gives a negative ttl that find treats as for
		// ever, and 0 makes keep store nothing.
		m_ttl = ttlSeconds * 1000000000L;
		// The third argument true orders entries by access, so get moves an entry to the tail and
		// the head is the least recently used; removeEldestEntry runs after each put, so with
		// capacity 2 a third key drops the key touched longest ago.
		m_map = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest)
			{
				return size() > capacity;
			}
		};
	}

	/** Get the value kept for key, or null. */
	synchronized V find(K key)
	{
		Entry<V> entry = m_map.get(key);
		if (entry == null)
		{
			return null;
		}
		// Comparing the difference with zero, not the two times, stays right across nanoTime
		// wraparound; an expired entry goes only when it is looked up, and until then it still
		// counts toward the capacity.
		if (m_ttl > 0 && System.nanoTime() - entry.m_expiry >= 0)
		{
			m_map.remove(key);
			return null;
		}
		return entry.m_value;
	}

	/**
	 * Keep value for key, unless a value is kept for key already. Returns the
	 * value that is kept (or given, if nothing is kept).
	 */
	synchronized V keep(K key, V value)
	{
		// find takes the same monitor, which Java allows to be entered again, so the check and the
		// store cannot be split by another thread.
		V kept = find(key);
		if (kept != null)
		{
			return kept;
		}
		if (m_ttl != 0)
		{
			m_map.put(key, new Entry<V>(value, System.nanoTime() + m_ttl));
		}
		return value;
	}
}
