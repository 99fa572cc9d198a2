/*
 * Drives one SSLEngine to turn outgoing application bytes into TLS records (encode) and incoming
 * records into application bytes plus any handshake replies to send (decode). Both paths go
 * through private wrap and unwrap loops that grow pooled output buffers one packet or application
 * buffer per pass, and step the handshake when the engine asks for a wrap, an unwrap or delegated
 * tasks. Unconsumed network input and unsent application data persist between calls. The two
 * output buffers live for one call only and are either handed to the caller or recycled in a
 * finally block. Calls are expected one at a time, since encode and decode assert those output
 * buffers are null on entry.
 */
package com.ibm.protocol.tls;

import com.ibm.protocol.util.config.Configuration;
import com.ibm.protocol.util.config.PooledByteBuffer;
import com.ibm.protocol.util.config.SecuritySettings;
import com.ibm.ws.sip.stack.logging.Logger;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.Principal;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * TLS engine for a single connection.
 */
public class TlsEngine {
    private static final java.util.logging.Logger s_log = Logger.getLogger(TlsEngine.class);

    /**
     * The one engine for this connection; every wrap, unwrap, delegated task and buffer size query
     * goes through it.
     */
    private final SSLEngine m_sslEngine;

    /**
     * Zero-length source that wrap uses when given no application data, so handshake-only wraps
     * still pass a real buffer to SSLEngine.wrap.
     */
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * Supplies the security settings at construction and the byte buffer pool that all four
     * buffers are taken from.
     */
    private final Configuration m_config;

    /**
     * Received network data for another turn of unwrap.
     */
    private PooledByteBuffer m_inNetData;

    /**
     * Wrap output, network data to be sent.
     */
    private PooledByteBuffer m_outNetData;

    /**
     * Unwrap output, decoded application data.
     */
    private PooledByteBuffer m_inAppData;

    /**
     * Application data waiting to be wrapped, kept for re-entrance.
     */
    private PooledByteBuffer m_outAppData;

    /**
     * Set to true by the first handshake call and kept, even when that handshake threw an
     * SSLException.
     */
    private boolean m_handshakeStarted;
    /**
     * Cached toString result, built on first use.
     */
    private String m_asString;

    /**
     * Constructor.
     *
     * @param config Configuration.
     * @param address Remote address.
     * @param useClientMode True for client mode.
     */
    public TlsEngine(Configuration config, InetSocketAddress address, boolean useClientMode) {

        SecuritySettings securitySettings = config.getSecuritySettings();
        SSLContext context = securitySettings.getTlsContext();

        // Without an address the engine gets no peer host or port; with one, host and port are
        // passed as hints SSLEngine can use for session reuse.
        if(address == null) {
            m_sslEngine = context.createSSLEngine();
        } else {
            String host = config.getCacheService().getHostAddress(address.getAddress());
            m_sslEngine = context.createSSLEngine(host, address.getPort());
        }

        String[] cipherSuites = securitySettings.getEnabledCipherSuites();
        // A null list leaves the context's default cipher suites enabled.
        if(cipherSuites != null) {
            m_sslEngine.setEnabledCipherSuites(cipherSuites);
        }

        // Client mode must be set before the first wrap or unwrap starts the handshake.
        m_sslEngine.setUseClientMode(useClientMode);

        m_config = config;

        // Buffers are allocated on first use.
        m_inNetData = null;
        m_outNetData = null;
        m_inAppData = null;
        m_outAppData = null;
        m_handshakeStarted = false;
        m_asString = null;
    }

    /**
     * Encode, i.e. wrap. Application data that could not be wrapped is kept
     * and wrapped on a later call.
     *
     * @param applicationData Application data, may be null.
     */
    public PooledByteBuffer encode(ByteBuffer applicationData) throws SSLException {
        // Precondition: no wrap output is left over from an earlier call.
        assert m_outNetData == null;
        try {
            unsafeEncode(applicationData);
            // Encode produces no application data; a decode that wraps held data has some.
            assert m_inAppData == null;
            // giveWrapBuffer clears m_outNetData and passes ownership, so the finally block
            // recycles only after an exception; a null return means there was nothing to send.
            return giveWrapBuffer();
        } finally {
            if(m_outNetData != null) {
                m_outNetData.recycle();
                m_outNetData = null;
            }
        }
        // Don't recycle m_outAppData, it may still hold data to wrap.
    }

    /**
     * Wraps new data behind any data held from earlier calls, and holds back whatever the engine
     * would not take yet.
     */
    private void unsafeEncode(ByteBuffer applicationData) throws SSLException {
        ByteBuffer app;
        // With nothing held, the caller's buffer is wrapped directly; otherwise the new bytes are
        // appended to the held ones and the buffer is flipped for reading, so older bytes go out
        // first.
        if(m_outAppData == null) {
            app = applicationData;
        } else {
            if(applicationData != null) {
                m_outAppData.put(applicationData);
            }
            app = m_outAppData.getWrappedBuffer();
            app.flip();
        }
        SSLEngineResult result = wrap(app);
        // The handshake is stepped with no network data, so a NEED_UNWRAP ends this step until
        // decode brings peer records.
        if(isHandshaking(result.getHandshakeStatus())) {
            handshake(result.getHandshakeStatus(), null);
        }
        // app is null only when nothing was held and nothing was passed, so only handshake data
        // was wrapped.
        if(app == null || app.remaining() <= 0) {
            // All data wrapped, release out app data (if exists)
            if(m_outAppData != null) {
                m_outAppData.recycle();
                m_outAppData = null;
            }
        } else {
            // Some data left to wrap, keep for re-entrance
            if(m_outAppData == null) {
                // The leftover is copied because the caller's buffer is not kept; the held buffer
                // is sized to one packet.
                m_outAppData = m_config.getByteBufferPool().
                        getPooledBuffer(getPacketBufferSize());
                // Copy the remaining data.
                m_outAppData.put(app);
            } else {
                // Data was already held: after shiftLeft, position moves to the old limit and
                // limit to capacity, so the next call can put new bytes after the unsent ones.
                m_outAppData.shiftLeft();
                m_outAppData.position(m_outAppData.limit());
                m_outAppData.limit(m_outAppData.capacity());
            }
        }
    }

    /**
     * Decode, i.e. unwrap. Network data that could not be unwrapped yet is
     * kept and unwrapped on a later call.
     *
     * @param networkData Network data.
     */
    public TlsDecode decode(ByteBuffer networkData) throws SSLException {
        // Both per-call outputs must be null on entry; encode and decode each leave them null on
        // return.
        assert m_inAppData == null;
        assert m_outNetData == null;
        try {
            unsafeDecode(networkData);
            PooledByteBuffer applicationData = giveUnwrapBuffer();
            PooledByteBuffer outNetData = giveWrapBuffer();
            // Null when the call produced neither application data nor bytes to send, e.g. when
            // only part of a record has arrived.
            return (applicationData == null && outNetData == null) ? null :
                    new TlsDecode(applicationData, outNetData);
        } finally {
            // Only buffers not handed out are still set here, so these recycle after an exception.
            if(m_inAppData != null) {
                m_inAppData.recycle();
                m_inAppData = null;
            }
            if(m_outNetData != null) {
                m_outNetData.recycle();
                m_outNetData = null;
            }
        }
    }

    /**
     * Unwraps all buffered input, steps the handshake as needed, keeps the unconsumed tail, then
     * flushes held outgoing data once the handshake is over; networkData must not be null.
     */
    private void unsafeDecode(ByteBuffer networkData) throws SSLException {
        ByteBuffer net;
        // Earlier leftover bytes come first: new data is appended to them and the buffer is
        // flipped before unwrapping.
        if(m_inNetData == null) {
            net = networkData;
        } else {
            m_inNetData.put(networkData);
            net = m_inNetData.getWrappedBuffer();
            net.flip();
        }

        // Decode more data only when we have something.
        while(net.remaining() > 0) {
            SSLEngineResult result = unwrap(net);
            if(result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                // Underflow - exit loop to keep unconsumed data.
                break;
            }
            SSLEngineResult.HandshakeStatus handshake = result.getHandshakeStatus();
            if(isHandshaking(handshake)) {
                // Keeps the current wrap buffer so that, if the handshake leaves a different
                // buffer in the field, its bytes are appended to this one and this one stays the
                // wrap buffer.
                PooledByteBuffer outNetData = m_outNetData;
                handshake(handshake, net);
                if (outNetData != null && outNetData != m_outNetData) {
                    // The handshake replaced the wrap buffer; append its data
                    // to the previous one.
                    m_outNetData.flip();
                    outNetData.put(m_outNetData);
                    m_outNetData.recycle();
                    m_outNetData = outNetData;
                }
            }
        }

        // Stash unconsumed network data for the next round.
        if(net.remaining() > 0) {
            // First leftover: copied into a pooled buffer one packet in size, since the caller's
            // buffer is not kept.
            if(m_inNetData == null) {
                m_inNetData = m_config.getByteBufferPool().
                        getPooledBuffer(getPacketBufferSize());
                // Copy the remaining data.
                m_inNetData.put(net);
            } else {
                // The leftover already sits in m_inNetData; shiftLeft is followed by reopening the
                // buffer from the old limit to capacity for the next append.
                m_inNetData.shiftLeft();
                m_inNetData.position(m_inNetData.limit());
                m_inNetData.limit(m_inNetData.capacity());
            }
        } else {
            // No unconsumed net data left, release the buffer.
            if(m_inNetData != null) {
                m_inNetData.recycle();
                m_inNetData = null;
            }
        }

        // Data held back by encode during a handshake is wrapped here once the handshake is over,
        // and goes out in the network data this decode returns.
        if (m_outAppData != null) {
            if (!isHandshaking()) {
                unsafeEncode(null);
            }
        }
    }

    /**
     * Steps the handshake until it completes, stalls for lack of peer data, or fails. NEED_WRAP
     * wraps an empty buffer into m_outNetData, NEED_UNWRAP consumes networkData, and NEED_TASK
     * runs the delegated tasks on the calling thread. An SSLException, or an unhandled status, is
     * thrown only after the final log and after marking the handshake as started.
     */
    private void handshake(SSLEngineResult.HandshakeStatus handshake,
            ByteBuffer networkData) throws SSLException {
        SSLException exception = null;
        try {
            do {
                if(s_log.isLoggable(Level.FINER)) {
                    s_log.logp(Level.FINER, s_log.getName(), "handshake",
                            "Status [" + handshake + "] [" + this + ']');
                }
                if(handshake == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    // Wrap
                    SSLEngineResult result = wrap(null);
                    handshake = result.getHandshakeStatus();
                } else if(handshake == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                    // With no input, or later with only part of a record, the loop stops and the
                    // handshake resumes on a later decode.
                    if(networkData == null || networkData.remaining() == 0) {
                        if(s_log.isLoggable(Level.FINER)) {
                            s_log.logp(Level.FINER, s_log.getName(), "handshake",
                                    "Unrwap waiting for some data on [" + this + ']');
                        }
                        // There is nothing to be unwrapped on this round.
                        break;
                    }
                    // Unwrap
                    SSLEngineResult result = unwrap(networkData);
                    if(result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                        if(s_log.isLoggable(Level.FINER)) {
                            s_log.logp(Level.FINER, s_log.getName(), "handshake",
                                    "Unrwap waiting for more data on [" + this + ']');
                        }
                        break;
                    }
                    handshake = result.getHandshakeStatus();
                } else if(handshake == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    // Run tasks
                    Runnable task = m_sslEngine.getDelegatedTask();
                    do {
                        task.run();
                        task = m_sslEngine.getDelegatedTask();
                    } while(task != null);
                    // Tasks report no result, so the next step comes from the engine's own status.
                    handshake = m_sslEngine.getHandshakeStatus();
                } else {
                    // Callers pass only statuses for which isHandshaking is true, so this catches
                    // any status the three branches above do not handle.
                    exception = new SSLException("Unexpected state on [" + this + "] [" +
                            handshake + ']');
                    break;
                }
            } while(isHandshaking(handshake));
        } catch (SSLException ex) {
            exception = ex;
        }

        if(s_log.isLoggable(Level.FINER)) {
            // progress means the loop stopped while still handshaking, e.g. NEED_UNWRAP with no
            // data left.
            String status = exception == null ? (isHandshaking(handshake) ? "progress" : "success") : "failure";
            s_log.logp(Level.FINER, s_log.getName(), "handshake", "Status [" + handshake +
                    "] [" + status + "] [" + this + ']');
        }

        m_handshakeStarted = true;

        if(exception != null) {
            throw exception;
        }
    }

    /**
     * Wraps into m_outNetData, growing it by one packet per pass, and repeats while input remains
     * and the engine either wants another wrap or is not handshaking; mid-handshake, unconsumed
     * bytes stay in applicationData for the caller to hold.
     */
    private SSLEngineResult wrap(ByteBuffer applicationData) throws SSLException {
        if(applicationData == null) {
            applicationData = ByteBuffer.wrap(EMPTY_BYTE_ARRAY, 0, 0);
        }
        SSLEngineResult result;
        do {
            ByteBuffer out = prepareWrapBuffer().getWrappedBuffer();
            result = m_sslEngine.wrap(applicationData, out);
            SSLEngineResult.Status status = result.getStatus();
            // Any status other than OK, such as BUFFER_OVERFLOW or CLOSED, aborts the wrap with an
            // SSLException.
            if(status != SSLEngineResult.Status.OK) {
                throw new SSLException("Wrap on [" + this + "] returned ["+ status + ']');
            }
        } while(applicationData.remaining() > 0 &&
                (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP ||
                 !isHandshaking(result.getHandshakeStatus())));
        return result;
    }

    /**
     * Unwraps into m_inAppData, growing it by one application buffer per pass, until input runs
     * out, a record is incomplete, or the handshake needs a wrap or a task.
     */
    private SSLEngineResult unwrap(ByteBuffer networkData) throws SSLException {
        SSLEngineResult result;
        while(true) {
            PooledByteBuffer buffer = prepareUnwrapBuffer();
            ByteBuffer inApp = buffer.getWrappedBuffer();
            result = m_sslEngine.unwrap(networkData, inApp);
            SSLEngineResult.Status status = result.getStatus();
            // Process OK and underflow.
            switch (status) {
                case OK:
                    SSLEngineResult.HandshakeStatus handshakeStatus = result.getHandshakeStatus();
                    if(networkData.remaining() > 0 &&
                            (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP ||
                             !isHandshaking(handshakeStatus))) {
                        // This break leaves only the switch, so the while loop goes on to unwrap
                        // the next record.
                        break;
                    }
                    // Fall through
                case BUFFER_UNDERFLOW:
                    return result;
                default:
                    // Close/overflow etc.
                    throw new SSLException("Unwrap on [" + this + "] returned ["+ status + ']');
            }
        }
    }

    /**
     * Creates the per-call wrap buffer on first use; after that the same buffer is expanded by one
     * packet size, so output from several passes collects in one buffer.
     */
    private PooledByteBuffer prepareWrapBuffer() {
        PooledByteBuffer out = m_outNetData;
        int bufferSize = getPacketBufferSize();
        if(out == null) {
            m_outNetData = out = m_config.getByteBufferPool().getPooledBuffer(bufferSize);
        } else {
            // Make room for another packet.
            out.expand(bufferSize);
        }
        return out;
    }

    /**
     * Same scheme as prepareWrapBuffer, using the session's application buffer size for decrypted
     * data.
     */
    private PooledByteBuffer prepareUnwrapBuffer() {
        PooledByteBuffer in = m_inAppData;
        int bufferSize = getApplicationBufferSize();
        if(in == null) {
            m_inAppData = in = m_config.getByteBufferPool().getPooledBuffer(bufferSize);
        } else {
            // Make room for more application data.
            in.expand(bufferSize);
        }
        return in;
    }

    private int getPacketBufferSize() {
        return m_sslEngine.getSession().getPacketBufferSize();
    }

    private int getApplicationBufferSize() {
        return m_sslEngine.getSession().getApplicationBufferSize();
    }

    /**
     * Returns the out buffer with the ownership and nulls it here.
     */
    private PooledByteBuffer giveWrapBuffer() {
        PooledByteBuffer out = m_outNetData;
        m_outNetData = null;

        if(out != null) {
            // Position 0 means nothing was written; otherwise flip makes the written bytes
            // readable, e.g. position 517 becomes limit 517 with position 0.
            if(out.position() == 0) {
                // Return buffer to the pool
                out.recycle();
                out = null;
            } else {
                // Return data
                out.flip();
            }
        }
        return out;
    }

    /**
     * Returns the in buffer with the ownership and nulls it here.
     */
    private PooledByteBuffer giveUnwrapBuffer() {
        PooledByteBuffer in = m_inAppData;
        m_inAppData = null;

        if(in != null) {
            // Same rule as giveWrapBuffer: an empty buffer goes back to the pool and null is
            // returned.
            if(in.position() == 0) {
                // Return buffer to the pool
                in.recycle();
                in = null;
            } else {
                // Return data
                in.flip();
            }
        }
        return in;
    }

    /**
     * Returns null instead of throwing while the peer's identity is not established, e.g. before
     * the handshake completes.
     */
    public Principal getPeerPrincipal() {
        SSLSession session = m_sslEngine.getSession();
        Principal principal;
        try {
            principal = session.getPeerPrincipal();
        } catch (SSLPeerUnverifiedException ex) {
            principal = null;
        }
        return principal;
    }

    /**
     * Inbound side of the engine is done.
     */
    public boolean isClosed() {
        // Only the inbound side is checked; the outbound side may still be open.
        return m_sslEngine.isInboundDone();
    }

    /**
     * SSL handshaking in progress.
     */
    public boolean isHandshaking() {
        // Reads the engine's live status, which decode checks before flushing held application
        // data.
        return m_sslEngine.getHandshakeStatus() !=
                SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
    }

    /**
     * Started handshaking, already finished or in progress.
     */
    public boolean handshakeStarted() {
        return m_handshakeStarted;
    }

    /**
     * FINISHED counts as done: it is reported once, by the wrap or unwrap that completed the
     * handshake, and needs no further step.
     */
    private static boolean isHandshaking(SSLEngineResult.HandshakeStatus status) {
        return status != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING &&
               status != SSLEngineResult.HandshakeStatus.FINISHED;
    }

    @Override
    public String toString() {

        // Built once and cached; without a peer host it reads like ?:-1 for an engine created
        // without an address.
        String asString = m_asString;
        if (asString == null) {
            String host = m_sslEngine.getPeerHost();
            int port = m_sslEngine.getPeerPort();
            if (host == null) {
                host = "?";
            }
            asString = host + ':' + port;
            m_asString = asString;
        }
        return asString;
    }
}
