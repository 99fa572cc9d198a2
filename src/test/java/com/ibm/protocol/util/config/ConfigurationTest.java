/*
 * Covers how Configuration reads typed settings from Properties under an optional key prefix, and
 * the defaults and fallbacks it uses for missing or malformed values. It also covers building each
 * service once per instance, masking secret values when dumping properties, splitting comma lists,
 * and applying the log level and local handler. Creating a Configuration changes logging state for
 * the whole JVM, so logging tests restore INFO in finally.
 */
package com.ibm.protocol.util.config;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Security;
import java.util.Properties;
import java.util.logging.Level;

import org.junit.Test;

import com.ibm.ws.sip.stack.logging.Logger;

/** Tests of the settings read by {@link Configuration} and the logging they set up. */
public class ConfigurationTest {

    /**
     * The standard Java security property for the address cache lifetime, also accepted as a
     * configuration key.
     */
    private static final String TTL = "networkaddress.cache.ttl";

    /**
     * Every key, including log.level, gets the prefix, because Configuration looks keys up under
     * it; a null prefix leaves the keys as they are.
     */
    private static Configuration config(String prefix, String... kv) {
        String pre = prefix == null ? "" : prefix;
        Properties p = new Properties();
        p.setProperty(pre + "log.level", "WARNING");
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(pre + kv[i], kv[i + 1]);
        }
        return new Configuration(p, prefix);
    }

    @Test
    public void readsSettingsAndBuildsServicesOnce() {
        // Keys that are not given fall back to defaults that the asserts pin: connect timeout 0,
        // key store type JKS, and no trust manager or trust store file.
        Configuration c = config("sip.", "udp.buffer.size", "2048", TTL, "7",
            "max.outbound.pending.messages", "5", "tls.protocol", "TLSv1.2",
            "tls.key.manager", "PKIX", "tls.key.store.file", "k.jks", "tls.trust.store.type", "P12",
            "tls.trust.store.password", "pw", "tls.context.reuse", "no",
            "tls.enabled.cipher.suites", "A, B", "statistics.interval", "60",
            "object.pool.capacity.factor", "1.5", "queue.concurrency", "false");
        assertEquals(2048, c.getUdpBufferSize());
        assertEquals(0, c.getConnectTimeout());
        assertEquals(5, c.getMaxOutboundPendingMessages());
        assertEquals(7, c.getNetworkAddressCacheTtl());
        assertEquals("TLSv1.2", c.getTlsProtocol());
        assertEquals("IBMJSSE2", c.getTlsProvider());
        assertEquals("PKIX", c.getTlsKeyManager());
        assertEquals("JKS", c.getTlsKeyStoreType());
        assertEquals("k.jks", c.getTlsKeyStoreFile());
        assertEquals("password", c.getTlsKeyStorePassword());
        assertNull(c.getTlsTrustManager());
        assertEquals("P12", c.getTlsTrustStoreType());
        assertNull(c.getTlsTrustStoreFile());
        assertEquals("pw", c.getTlsTrustStorePassword());
        // "no" reads as false.
        assertFalse(c.getTlsContextReuse());
        assertArrayEquals(new String[] {"A", "B"}, c.getTlsEnabledCipherSuites());
        assertEquals(60, c.getStatisticsInterval());
        // Capacity is base times factor: 100 × 1.5 = 150. The cache factor is unset, so 7 × 1.0 =
        // 7.
        assertEquals(150, c.getObjectPoolCapacity(100));
        assertEquals(7, c.getObjectCacheCapacity(7));
        assertFalse(c.getQueueConcurrency());
        // Each service getter returns one instance per Configuration.
        assertSame(c.getCacheService(), c.getCacheService());
        assertSame(c.getByteBufferPool(), c.getByteBufferPool());
        assertSame(c.getSecuritySettings(), c.getSecuritySettings());
        assertSame(c.getSocketSelector(), c.getSocketSelector());
        assertSame(c.getSocketFactory(), c.getSocketFactory());
    }

    @Test
    public void prefixAndBadValues() {
        Properties p = new Properties();
        p.setProperty("log.level", "WARNING");
        p.setProperty("udp.buffer.size", "1");
        p.setProperty("a.udp.buffer.size", "2");
        // A null prefix reads "udp.buffer.size" and "a." reads "a.udp.buffer.size". "b." finds
        // nothing and gets the default 1048576; the unprefixed key is not used as a fallback.
        assertEquals(1, new Configuration(p, null).getUdpBufferSize());
        assertEquals(2, new Configuration(p, "a.").getUdpBufferSize());
        assertEquals(1048576, new Configuration(p, "b.").getUdpBufferSize());
        // "x" falls back to 0. " 10" is not trimmed before parsing and gives -1. "y" leaves the
        // factor at 1.0. "yes" is false while "On" is true, whatever its case.
        Configuration c = config(null, "connect.timeout", "x", "statistics.interval", " 10",
            "object.cache.capacity.factor", "y", "tls.context.reuse", "yes", "queue.concurrency", "On");
        assertEquals(0, c.getConnectTimeout());
        assertEquals(-1, c.getStatisticsInterval());
        assertEquals(1.0F, c.getObjectCacheCapacityFactor(), 0);
        assertFalse(c.getTlsContextReuse());
        assertTrue(c.getQueueConcurrency());
    }

    @Test
    public void ttlFallsBackToSecurityProperty() {
        // Security properties are global, so the old value is restored; an absent one comes back
        // as "" because a null value cannot be stored.
        String old = Security.getProperty(TTL);
        try {
            Security.setProperty(TTL, "30");
            // A missing or empty config key falls back to the security property, an explicit value
            // wins, and an unparseable security value yields -1.
            assertEquals(30, config(null).getNetworkAddressCacheTtl());
            assertEquals(30, config(null, TTL, "").getNetworkAddressCacheTtl());
            assertEquals(5, config(null, TTL, "5").getNetworkAddressCacheTtl());
            Security.setProperty(TTL, "x");
            assertEquals(-1, config(null).getNetworkAddressCacheTtl());
        } finally {
            Security.setProperty(TTL, old == null ? "" : old);
        }
    }

    @Test
    public void masksPasswordsInDump() {
        Properties p = new Properties();
        // Matching of "password" ignores case, and "proxy-authorization" is masked too. Each value
        // becomes as many asterisks as it has characters: 6 for a 6-letter value, 3 for "abc".
        p.setProperty("TLS.Key.Store.PASSWORD", "secret");
        p.setProperty("proxy-authorization", "abc");
        p.setProperty("user", "bob");
        StringBuilder sb = new StringBuilder();
        Configuration.appendProperties(sb, p);
        String s = sb.toString();
        assertTrue(s, s.contains("TLS.Key.Store.PASSWORD=******\n"));
        assertTrue(s, s.contains("proxy-authorization=***\n"));
        assertTrue(s, s.contains("user=bob\n"));
    }

    @Test
    public void tokenizesCommaLists() {
        // Null stays null and an empty string gives no tokens. Empty tokens between adjacent
        // commas are dropped, but a blank token is trimmed to "" and kept.
        assertNull(Configuration.tokenizeStringArray(null));
        assertEquals(0, Configuration.tokenizeStringArray("").length);
        assertArrayEquals(new String[] {"A", "B"}, Configuration.tokenizeStringArray("A,,B"));
        assertArrayEquals(new String[] {"A", "", "B"}, Configuration.tokenizeStringArray("A, ,B"));
    }

    @Test
    public void logLevelReachesLaterLoggers() {
        try {
            // "fine" is accepted whatever its case, and the unknown "LOUD" leaves FINE in place.
            // Later's logger is first requested afterwards and still gets FINE.
            config(null, "log.level", "fine");
            config(null, "log.level", "LOUD");
            assertEquals(Level.FINE, Logger.getLogger(Later.class).getLevel());
        } finally {
            config(null, "log.level", "INFO");
        }
    }

    @Test
    public void localHandlerPrintsFineRecords() {
        // The local handler prints to System.err, which is captured here. It is restored before
        // the assert so that a failure reports to the real stream.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            config(null, "log.local.handler", "true", "log.level", "FINE");
            Logger.getLogger(Handled.class).fine("fine-marker");
        } finally {
            System.setErr(err);
            config(null, "log.local.handler", "true", "log.level", "INFO");
        }
        assertTrue(out.toString().contains("fine-marker"));
    }

    /** Logged first after log.level was set. */
    private static class Later {
    }

    /** Logged first after log.local.handler was set. */
    private static class Handled {
    }
}
