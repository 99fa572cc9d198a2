/*
 * Drives a client and a server TlsEngine against each other in memory, passing encoded records
 * from one to the other with pump until neither has output. The tests cover a full handshake
 * followed by data both ways, data held back until the handshake ends, and records split or joined
 * across decode calls.
 */
package com.ibm.protocol.tls;

import static org.junit.Assert.*;

import com.ibm.protocol.util.config.Configuration;
import com.ibm.protocol.util.config.PooledByteBuffer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;
import org.junit.Test;

/** Tests of the TLS engine: handshake and data between a client and a server engine. */
public class TlsEngineTest {
    /**
     * Uses the SunJSSE provider and one keystore from the test resources as both key store and
     * trust store, so each side trusts the other's certificate; extra arguments alternate keys and
     * values.
     */
    private static Configuration config(String... kv) throws Exception {
        Properties p = new Properties();
        p.setProperty("log.level", "WARNING");
        p.setProperty("tls.provider", "SunJSSE");
        String store = new File(TlsEngineTest.class.getResource("/keystore.jks").toURI()).getPath();
        p.setProperty("tls.key.store.file", store);
        p.setProperty("tls.trust.store.file", store);
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        return new Configuration(p, null);
    }

    private static TlsEngine engine(Configuration c, boolean client) {
        // The engines exchange bytes only through pump, so these addresses are never connected;
        // the flag picks client or server mode.
        return new TlsEngine(c, new InetSocketAddress("127.0.0.1", client ? 5061 : 40000), client);
    }

    private static ByteBuffer text(String s) {
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Passes records from one engine to the other and back until neither has output; returns the application data. */
    private static String pump(TlsEngine from, TlsEngine to, PooledByteBuffer records) throws Exception {
        StringBuilder app = new StringBuilder();
        // Each round decodes on one engine, recycles the consumed records, collects any
        // application data, and treats that engine's network data as the reply to carry back the
        // other way; a null decode or no network data ends the loop.
        while (records != null) {
            TlsDecode d = to.decode(records.getWrappedBuffer());
            records.recycle();
            records = null;
            if (d != null) {
                if (d.getApplicationData() != null) {
                    app.append(d.getApplicationData());
                    d.getApplicationData().recycle();
                }
                records = d.getNetworkData();
            }
            // Swapping makes the next round decode on the engine that did not produce the reply.
            TlsEngine t = from;
            from = to;
            to = t;
        }
        return app.toString();
    }

    @Test
    public void handshakeAndExchange() throws Exception {
        Configuration c = config();
        TlsEngine client = engine(c, true);
        TlsEngine server = engine(c, false);
        // encode(null) starts the handshake with no data, and pumping it to the end yields no
        // application data.
        assertEquals("", pump(client, server, client.encode(null)));
        assertFalse(client.isHandshaking());
        assertFalse(server.isHandshaking());
        assertEquals("hello", pump(client, server, client.encode(text("hello"))));
        assertEquals("world", pump(server, client, server.encode(text("world"))));
        // The client sees the subject of the server's certificate from the test keystore.
        assertEquals(new X500Principal("CN=localhost, O=Test"), client.getPeerPrincipal());

        // With no TLS properties, the configuration offers no TLS context.
        Properties p = new Properties();
        p.setProperty("log.level", "OFF");
        assertNull(new Configuration(p, null).getSecuritySettings().getTlsContext());
    }

    @Test
    public void heldUntilHandshakeEnds() throws Exception {
        Configuration c = config();
        TlsEngine client = engine(c, true);
        TlsEngine server = engine(c, false);
        // Data encoded before the handshake returns the handshake records; the second piece
        // returns null because it is held, and both pieces come out once the handshake completes.
        PooledByteBuffer hello = client.encode(text("hel"));
        assertNull(client.encode(text("lo")));
        assertEquals("hello", pump(client, server, hello));
    }

    @Test
    public void splitRecordsAndAllCipherSuites() throws Exception {
        // The * value enables every cipher suite the context supports.
        Configuration c = config("tls.enabled.cipher.suites", "*");
        SSLContext context = c.getSecuritySettings().getTlsContext();
        assertArrayEquals(context.getSupportedSSLParameters().getCipherSuites(),
            c.getSecuritySettings().getEnabledCipherSuites());
        TlsEngine client = engine(c, true);
        TlsEngine server = engine(c, false);
        assertEquals("", pump(client, server, client.encode(null)));
        PooledByteBuffer records = client.encode(text("split"));
        // first marks the end of the split record; the again record is appended after it in the
        // same buffer, which then spans both from 0.
        int first = records.limit();
        PooledByteBuffer again = client.encode(text("again"));
        records.position(first).limit(records.capacity());
        records.put(again).flip();
        again.recycle();
        ByteBuffer b = records.getWrappedBuffer();
        int end = b.limit();
        b.limit(3);
        // Three bytes fall short of a TLS record header, so decode has nothing to return.
        assertNull(server.decode(b));
        // The whole first record plus 3 bytes of the second decodes split alone, with no reply for
        // the client.
        b.limit(first + 3);
        TlsDecode d = server.decode(b);
        assertNull(d.getNetworkData());
        assertEquals("split", d.getApplicationData().toString());
        d.getApplicationData().recycle();
        // Restoring the full limit lets the rest of the buffer, including the 3 bytes offered
        // before, decode as again.
        b.limit(end);
        assertEquals("again", pump(client, server, records));
    }
}
