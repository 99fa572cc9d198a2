/*
 * Checks that the cache service hands back the very same instance for repeated lookups of integer
 * text, addresses, host strings, socket addresses and locales. It also checks that bad ports, null
 * hosts and malformed address bytes are rejected, and that a cache capacity factor of 0 turns
 * reuse off. Each service comes from a fresh Configuration.
 */
package com.ibm.protocol.util.config;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import org.junit.Test;

/** Tests of the cache service and the caches behind it. */
public class CacheServiceTest {
    /**
     * The factor string goes into object.cache.capacity.factor; "0" disables keeping entries.
     */
    private static CacheService cache(String factor) {
        Properties p = new Properties();
        p.setProperty("log.level", "WARNING");
        p.setProperty("object.cache.capacity.factor", factor);
        return new Configuration(p, null).getCacheService();
    }

    @Test
    public void keepsInstances() throws UnknownHostException {
        CacheService c = cache("1");
        assertEquals("4400", c.getIntegerAsString(4400));
        // assertSame proves the cached instance is reused, not just an equal value.
        assertSame(c.getIntegerAsString(4400), c.getIntegerAsString(4400));
        InetAddress lo = c.getInetAddress("127.0.0.1");
        assertTrue(lo.isLoopbackAddress());
        assertSame(lo, c.getInetAddress("127.0.0.1"));
        // Resolving "localhost" is only compared with itself, so no particular address is assumed.
        InetAddress local = c.getInetAddress("localhost");
        assertSame(local, c.getInetAddress("localhost"));
        assertEquals("127.0.0.1", c.getHostAddress(lo));
        assertSame(c.getHostAddress(lo), c.getHostAddress(lo));
        // getAddress yields the ASCII bytes of the dotted text, not the four raw address bytes.
        assertArrayEquals("127.0.0.1".getBytes(StandardCharsets.US_ASCII), c.getAddress(lo));
        assertSame(c.getAddress(lo), c.getAddress(lo));
        assertEquals("127.0.0.1", c.getIP("127.0.0.1"));
        assertEquals(local.getHostAddress(), c.getIP("localhost"));
        assertSame(c.getIP("localhost"), c.getIP("localhost"));
        assertEquals(5060, c.getInetSocketAddress("127.0.0.1", 5060).getPort());
        assertSame(lo, c.getInetSocketAddress("127.0.0.1", 5060).getAddress());
        assertSame(c.getInetSocketAddress("127.0.0.1", 5060), c.getInetSocketAddress("127.0.0.1", 5060));
        // The service builds one socket address per address the host resolves to.
        assertEquals(c.getInetAddresses("localhost").length, c.getInetSocketAddresses("localhost", 5060).length);
        assertSame(c.getInetSocketAddresses("localhost", 5060), c.getInetSocketAddresses("localhost", 5060));
        byte[] bytes = {127, 0, 0, 1};
        InetAddress numeric = c.getInetAddress(bytes);
        bytes[3] = 2;
        assertSame(numeric, c.getInetAddress(new byte[] {127, 0, 0, 1}));
        assertEquals("127.0.0.2", c.getInetAddress(bytes).getHostAddress());
        assertEquals(Locale.US, c.getLocale("en", "US", ""));
        assertSame(c.getLocale("en", "US", ""), c.getLocale("en", "US", ""));
    }

    @Test
    public void rejectsBadInputAndKeepsNothingAtFactorZero() throws UnknownHostException {
        CacheService c = cache("1");
        // -1 and 65536 are the values just outside the port range 0..65535.
        assertThrows(IllegalArgumentException.class, () -> c.getInetSocketAddress("127.0.0.1", -1));
        assertThrows(IllegalArgumentException.class, () -> c.getInetSocketAddress("127.0.0.1", 65536));
        assertThrows(IllegalArgumentException.class, () -> c.getInetSocketAddress((String) null, 5060));
        assertThrows(IllegalArgumentException.class, () -> c.getInetSocketAddresses(null, 5060));
        // Five bytes is neither an IPv4 (4) nor an IPv6 (16) length.
        assertThrows(UnknownHostException.class, () -> c.getInetAddress(new byte[5]));
        CacheService none = cache("0");
        // At factor 0, each call builds an equal but distinct Locale.
        assertNotSame(none.getLocale("en", "US", ""), none.getLocale("en", "US", ""));
    }
}
