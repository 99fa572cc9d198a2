/*
 * Maps a host name, an array of addresses and a port to an array of socket addresses, building
 * each element through the single-address cache so the elements are shared with it. The whole
 * array is kept in this cache with its own time to live, while the single cache keeps its elements
 * without expiry.
 */
package com.ibm.ws.sip.stack.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * A cache of arrays of socket addresses, keyed by host name, addresses and
 * port.
 */
public class InetSocketAddressesCache extends LruCache<List<Object>, InetSocketAddress[]>
{
	/** The cache the elements come from. */
	private final InetSocketAddressCache m_single;

	/**
	 * Create a cache of at most capacity arrays, each kept ttlSeconds (-1: for
	 * ever, 0: not at all), taking elements from single.
	 */
	public InetSocketAddressesCache(int capacity, int ttlSeconds, InetSocketAddressCache single)
	{
		super(capacity, ttlSeconds);
		m_single = single;
	}

	/**
	 * Get the socket addresses of addresses and port, carrying host name name
	 * (null: none given).
	 */
	public InetSocketAddress[] getInetSocketAddresses(String name, InetAddress[] addresses, int port)
	{
		// The lookup key views the caller's array through Arrays.asList, whose equality compares
		// the elements in order, so a hit costs no copy.
		InetSocketAddress[] socketAddresses = find(Arrays.<Object>asList(name, Arrays.asList(addresses), port));
		// A hit returns the kept array itself, so every caller with an equal key receives the same
		// array object.
		if (socketAddresses != null)
		{
			return socketAddresses;
		}
		// An empty addresses array gives an empty result, which is kept like any other.
		socketAddresses = new InetSocketAddress[addresses.length];
		for (int i = 0; i < addresses.length; ++i)
		{
			socketAddresses[i] = m_single.getInetSocketAddress(name, addresses[i], port);
		}
		// The key holds a copy, so a later change to the caller's array cannot alter it.
		return keep(Arrays.<Object>asList(name, Arrays.asList(addresses.clone()), port), socketAddresses);
	}
}
