/*
 * Builds InetSocketAddress objects from an address, a port and an optional host name, caching them
 * without expiry so that equal inputs share one instance and no reverse lookup is needed.
 */
package com.ibm.ws.sip.stack.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

/**
 * A cache of socket addresses, keyed by host name, address and port.
 */
public class InetSocketAddressCache extends LruCache<List<Object>, InetSocketAddress>
{
	/** Create a cache of at most capacity entries. */
	public InetSocketAddressCache(int capacity)
	{
		super(capacity, -1);
	}

	/**
	 * Get the socket address of address and port, carrying host name name
	 * (null: none given) without a lookup.
	 */
	public InetSocketAddress getInetSocketAddress(String name, InetAddress address, int port)
	{
		// The name is part of the key because InetAddress equality compares only the address, so
		// one address under two names gets two entries.
		List<Object> key = Arrays.<Object>asList(name, address, port);
		InetSocketAddress socketAddress = find(key);
		if (socketAddress != null)
		{
			return socketAddress;
		}
		if (name != null)
		{
			try
			{
				// getByAddress with a name attaches it to the address bytes without resolving
				// anything, so the result reports that name as its host name.
				address = InetAddress.getByAddress(name, address.getAddress());
			}
			catch (UnknownHostException e)
			{
				// Cannot happen: the bytes come from an InetAddress.
				throw new IllegalStateException(e);
			}
		}
		// InetSocketAddress rejects a port outside 0 to 65535 with IllegalArgumentException,
		// before anything is kept.
		return keep(key, new InetSocketAddress(address, port));
	}
}
