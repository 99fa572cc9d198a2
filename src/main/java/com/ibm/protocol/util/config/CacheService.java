package com.ibm.protocol.util.config;

import com.ibm.ws.sip.stack.util.AddressUtils;
import com.ibm.ws.sip.stack.util.ByteArrayAddressCache;
import com.ibm.ws.sip.stack.util.HostAddressCache;
import com.ibm.ws.sip.stack.util.InetAddressCache;
import com.ibm.ws.sip.stack.util.InetAddressNumericCache;
import com.ibm.ws.sip.stack.util.InetSocketAddressCache;
import com.ibm.ws.sip.stack.util.InetSocketAddressesCache;
import com.ibm.ws.sip.stack.util.IntegerCache;
import com.ibm.ws.sip.stack.util.LocaleCache;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * wrappers for various caches.
 */
public class CacheService {
    /**
     * cache of string representations of integers
     */
    private final IntegerCache          m_integerCache;

    /**
     * cache of InetAddress byte arrays - used when building
     * outgoing address.
     */
    private final ByteArrayAddressCache m_byteArrayAddressCache;

    /**
     * cache of host address strings
     */
    private final HostAddressCache      m_hostAddressCache;

    /**
     * cache of resolved IP addresses
     */
    private final InetAddressCache      m_inetAddressCache;

    /**
     * cache of inet socket addresses
     */
    private final InetSocketAddressCache m_inetSocketAddressCache;

    /**
     * cache of inet socket arrays addresses
    */
    private final InetSocketAddressesCache m_inetSocketAddressesCache;

    /**
     * cache of InetAddress objects built from numeric IP addresses
     */
    private final InetAddressNumericCache m_inetAddressNumericCache;

    /**
     * cache of locales built from language, country and variant values.
     */
    private final LocaleCache          m_localeCache;

    /**
     * Construct an object that wraps a few caches.
     *
     * @param configuration configurations that affect how
     * caches capacities and how long cached items live.
     */
    public CacheService(Configuration configuration) {
        // Each cache takes its capacity from configuration, with its own default: 256 here, 1024
        // for the address caches, 64 for locales.
        m_integerCache = new IntegerCache(65536, configuration.getObjectCacheCapacity(256));

        m_byteArrayAddressCache =
            new ByteArrayAddressCache(configuration.getObjectCacheCapacity(1024));
        m_hostAddressCache =
            new HostAddressCache(configuration.getObjectCacheCapacity(1024));
        // Both resolving caches use the same network address TTL from configuration.
        m_inetAddressCache =
            new InetAddressCache(configuration.getObjectCacheCapacity(1024), configuration.getNetworkAddressCacheTtl());

        m_inetSocketAddressCache =
            new InetSocketAddressCache(configuration.getObjectCacheCapacity(1024));
        // Receives the single socket-address cache, so it must be built after
        // m_inetSocketAddressCache.
        m_inetSocketAddressesCache =
            new InetSocketAddressesCache(configuration.getObjectCacheCapacity(1024),
            	configuration.getNetworkAddressCacheTtl(),
            	m_inetSocketAddressCache);
        m_inetAddressNumericCache =
            new InetAddressNumericCache(configuration.getObjectCacheCapacity(1024));

        m_localeCache =
            new LocaleCache(configuration.getObjectCacheCapacity(64));
    }

    /**
     * @param objectCacheCapacity desired capacity
     * @param loadFactor cache default load factor
     * @return cache capacity that will provide desired capacity
     * with the specified load factor.
     */
    public static int getCapacity(int objectCacheCapacity, float loadFactor) {
        // Rounded up, so the capacity times the load factor holds the desired capacity: 1024 and
        // 0.75 give 1366, and 10 and 0.75 give 14.
        return (int)Math.ceil(objectCacheCapacity/loadFactor);
    }

    /**
     * @param number the key used to obtain string representation
     * of an integer: suppose you want to create Content-Length
     * header whose value is 4400, this method will receive
     * an integer 4400, and will return a string representation of 4400
     * @return a string representation of the provided integer.
     */
    public String getIntegerAsString(int number) {
        return m_integerCache.get(number);
    }

    /**
     * @param address IP address to obtain the bytes of
     * @return a byte array that will be included, say, in the
     * Via header.
     */
    public byte[] getAddress(InetAddress address) {
        return m_byteArrayAddressCache.get(address);
    }

    /**
     * @param address IP address to obtain the host address of
     * @return a string which may be used as a value of the
     * Via header.
     */
    public String getHostAddress(InetAddress address) {
        return m_hostAddressCache.get(address);
    }

    /**
     * Obtain an InetAddress object corresponding to the given IP address.
     *
     * @param ip host or IP address to obtain InetAddress representation of
     * @return InetAddress object
     * @throw UnknownHostException
     */
    public InetAddress getInetAddress(CharSequence ip) throws UnknownHostException {
        return m_inetAddressCache.getInetAddress(ip);
    }

    /**
     * Obtain an array of InetAddress objects corresponding to the given IP
     * address.
     *
     * @param ip host or IP address to obtain InetAddress representation of
     * @return array of InetAddress objects
     * @throw UnknownHostException
     */
    public InetAddress[] getInetAddresses(CharSequence ip)
        throws UnknownHostException {
        return m_inetAddressCache.getInetAddresses(ip);
    }

    /**
     * Obtain an IP from a host address.
     *
     * @param host IP or host address to obtain IP of
     * @return IP address
     * @throw UnknownHostException
     */
    public String getIP(String host) throws UnknownHostException {
        // An IP literal is returned as given, with no lookup and no cache access.
        if (AddressUtils.isIpAddress(host)) {
            return host;
        }

        // Host names are resolved through the cache, then turned into the address text.
        InetAddress inetAddress = getInetAddress(host);
        return getHostAddress(inetAddress);
    }

    /**
     * @param address IP address part of socket address
     * @param port port to use
     * @return InetSocketAddress object corresponding to the
     * given parameters.
     */
    public InetSocketAddress getInetSocketAddress(InetAddress address, int port) {
        // No interned name is passed to the cache
        return m_inetSocketAddressCache.getInetSocketAddress(null, address, port);
    }

    /**
     * Obtain an InetSocketAddress object corresponding to the given IP address and
     * port.
     *
     * @param host host or IP address to obtain InetSocketAddress representation of
     * @param port port to use
     * @return InetSocketAddress object
     * @throw UnknownHostException
     */
    public InetSocketAddress getInetSocketAddress(CharSequence host, int port)
        throws UnknownHostException {
        // Valid ports are 0 to 65535 inclusive. The port is checked first, so a bad port fails
        // even when the host is null.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port out of range: " + port);
        }

        // A null host is rejected with IllegalArgumentException before any resolution is tried.
        if (host == null) {
            throw new IllegalArgumentException("null host");
        }

        // Resolution may throw UnknownHostException, in which case no socket address is built.
        InetAddress address = getInetAddress(host);
        // No interned name is passed to the cache
        return m_inetSocketAddressCache.getInetSocketAddress(null, address, port);
    }

    /**
     * Obtain an array of InetSocketAddress objects corresponding to the given IP address and
     * port.
     *
     * @param host host or IP address to obtain InetSocketAddress representation of
     * @param port port to use
     * @return an array of InetSocketAddress objects
     * @throw UnknownHostException
     */
    public InetSocketAddress[] getInetSocketAddresses(CharSequence host, int port)
        throws UnknownHostException {
        // Same port range and null checks as the single-address lookup, in the same order.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port out of range: " + port);
        }

        if (host == null) {
            throw new IllegalArgumentException("null host");
        }

        // Every address of the host is paired with the same port in the returned array.
        InetAddress addresses[] = getInetAddresses(host);
        // No interned name is passed to the cache
        return m_inetSocketAddressesCache.getInetSocketAddresses(null, addresses, port);
    }

    /**
     * @param address IP address bytes
     * @return InetAddress object corresponding to the given
     * IP address.
     */
    public InetAddress getInetAddress(byte address[])
    	throws UnknownHostException {
        return m_inetAddressNumericCache.getInetAddress(address);
    }

    /**
     * @param language language such as en
     * @param country country such as US
     * @param variant variant such as Unix
     * @return possibly cached Locale instance
     */
    public Locale getLocale(CharSequence language, CharSequence country, CharSequence variant) {
        return m_localeCache.get(language, country, variant);
    }
}
