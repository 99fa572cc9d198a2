/*
 * Caches the text of IP addresses from getHostAddress in an LRU cache whose entries never expire.
 */
package com.ibm.ws.sip.stack.util;

import java.net.InetAddress;

/**
 * A cache of the address text of IP addresses.
 */
public class HostAddressCache extends LruCache<InetAddress, String>
{
	/** Create a cache of at most capacity entries. */
	public HostAddressCache(int capacity)
	{
		super(capacity, -1);
	}

	/** Get address.getHostAddress(). */
	public String get(InetAddress address)
	{
		String text = find(address);
		// If two threads miss at once, keep hands both the text that was stored first.
		return text != null ? text : keep(address, address.getHostAddress());
	}
}
