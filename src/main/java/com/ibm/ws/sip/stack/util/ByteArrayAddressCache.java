/*
 * Caches the text form of IP addresses as bytes, keyed by InetAddress, in an LruCache of bounded
 * size.
 */
package com.ibm.ws.sip.stack.util;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * A cache of the address text of IP addresses, as US-ASCII bytes.
 */
public class ByteArrayAddressCache extends LruCache<InetAddress, byte[]>
{
	/** Create a cache of at most capacity entries. */
	public ByteArrayAddressCache(int capacity)
	{
		super(capacity, -1);
	}

	/** Get the bytes of address.getHostAddress() in US-ASCII. */
	public byte[] get(InetAddress address)
	{
		byte[] bytes = find(address);
		// On a miss the text comes from getHostAddress, which needs no lookup, and is stored with
		// keep, whose result is returned.
		return bytes != null ? bytes : keep(address, address.getHostAddress().getBytes(StandardCharsets.US_ASCII));
	}
}
