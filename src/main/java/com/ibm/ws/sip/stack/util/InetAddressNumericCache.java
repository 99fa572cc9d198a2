/*
 * Turns raw 4- or 16-byte addresses into InetAddress objects with InetAddress.getByAddress,
 * caching them without expiry and keyed by the content of the bytes.
 */
package com.ibm.ws.sip.stack.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * A cache of IP addresses made from their 4 or 16 bytes.
 */
public class InetAddressNumericCache extends LruCache<ByteBuffer, InetAddress>
{
	/** Create a cache of at most capacity entries. */
	public InetAddressNumericCache(int capacity)
	{
		super(capacity, -1);
	}

	/** Get the IP address of the given 4 or 16 bytes. */
	public InetAddress getInetAddress(byte[] address) throws UnknownHostException
	{
		// ByteBuffer equality and hash follow the remaining bytes, so wrapping the caller's array
		// works as a lookup key without a copy.
		InetAddress inetAddress = find(ByteBuffer.wrap(address));
		if (inetAddress != null)
		{
			return inetAddress;
		}
		// Lengths other than 4 or 16 make getByAddress throw UnknownHostException, and then
		// nothing is cached.
		inetAddress = InetAddress.getByAddress(address);
		// The key holds a copy, so a later change to the caller's array cannot alter it.
		return keep(ByteBuffer.wrap(address.clone()), inetAddress);
	}
}
