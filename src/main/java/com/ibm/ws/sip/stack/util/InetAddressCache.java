/*
 * Resolves host names and address literals with InetAddress.getAllByName and keeps the result
 * arrays in an LRU cache with a time to live, so a repeated lookup skips resolution until its
 * entry expires.
 */
package com.ibm.ws.sip.stack.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A cache of resolved host names and address literals.
 */
public class InetAddressCache extends LruCache<String, InetAddress[]>
{
	/**
	 * Create a cache of at most capacity entries, each kept ttlSeconds (-1: for
	 * ever, 0: not at all).
	 */
	public InetAddressCache(int capacity, int ttlSeconds)
	{
		super(capacity, ttlSeconds);
	}

	/** Get the first address of host. */
	public InetAddress getInetAddress(CharSequence host) throws UnknownHostException
	{
		return getInetAddresses(host)[0];
	}

	/** Get all addresses of host. */
	public InetAddress[] getInetAddresses(CharSequence host) throws UnknownHostException
	{
		// Converting to String lets any CharSequence with the same text hit the same entry.
		String name = host.toString();
		InetAddress[] addresses = find(name);
		// A failed lookup throws before keep runs, so failures are never cached; with ttlSeconds 0
		// every call resolves again.
		return addresses != null ? addresses : keep(name, InetAddress.getAllByName(name));
	}
}
