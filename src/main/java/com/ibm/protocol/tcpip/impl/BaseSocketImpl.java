/*
 * Base of the UDP and TCP socket implementations. It keeps the remote address and routes every
 * send to the selector thread. It also builds the local-remote description used in logs and
 * toString, and dumps sent or received bytes in hex at FINEST. Subclasses supply safeSend, the
 * configuration that yields the selector, and the local address; safeSend is only reached on the
 * selector thread, either directly or through a queued WriteIntention.
 */
package com.ibm.protocol.tcpip.impl;

import com.ibm.protocol.util.config.Configuration;
import com.ibm.protocol.util.config.PooledByteBuffer;
import com.ibm.ws.sip.stack.logging.Logger;
import com.ibm.ws.sip.stack.util.StringUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.logging.Level;

/**
 * Common part of the UDP and TCP sockets: the remote address, sending through
 * the selector thread, and packet logging.
 */
public abstract class BaseSocketImpl<T> {
    private static final java.util.logging.Logger s_log = Logger.getLogger(BaseSocketImpl.class);

    private final InetSocketAddress m_remoteSocketAddress;

    /**
     * @param remoteSocketAddress the address of the remote peer
     */
    public BaseSocketImpl(InetSocketAddress remoteSocketAddress) {
        m_remoteSocketAddress = remoteSocketAddress;
    }

    /**
     * Sends the buffer on the selector thread: at once when called there,
     * otherwise through a queued write intention.
     */
    public void send(PooledByteBuffer buffer, T context) {
        SocketSelector selector = getSocketSelector();
        if (selector.isSelectorThread()) {
            safeSend(buffer, context);
        } else {
            // From other threads the buffer and context travel in a WriteIntention that the
            // selector runs after its next wakeup. send returns before anything is written, and
            // the outcome arrives later through dataSent.
            selector.queueIntention(new WriteIntention<T>(this, buffer, context));
        }
    }

    /**
     * Sends the buffer; called on the selector thread only.
     */
    protected abstract void safeSend(PooledByteBuffer buffer, T context);

    /**
     * @return the configuration of this socket
     */
    protected abstract Configuration getConfig();

    /**
     * @return the local address of this socket
     */
    public abstract InetSocketAddress getLocalSocketAddress();

    /**
     * @return the selector serving this socket
     */
    public SocketSelector getSocketSelector() {
        return getConfig().getSocketSelector();
    }

    /**
     * @return the address of the remote peer
     */
    public InetSocketAddress getRemoteSocketAddress() {
        return m_remoteSocketAddress;
    }

    /**
     * @return the local IP address of this socket
     */
    public InetAddress getLocalAddress() {
        return getLocalSocketAddress().getAddress();
    }

    /**
     * Appends the local address as host:port.
     */
    public void appendLocalSocketAddress(Appendable a) {
        appendSocketAddress(a, getLocalSocketAddress());
    }

    /**
     * Appends the remote address as host:port.
     */
    public void appendRemoteSocketAddress(Appendable a) {
        appendSocketAddress(a, m_remoteSocketAddress);
    }

    private static void appendSocketAddress(Appendable a, InetSocketAddress address) {
        // A null address prints as ? rather than failing.
        if (address == null) {
            StringUtils.append(a, '?');
            return;
        }
        StringUtils.append(a, address.getHostString());
        StringUtils.append(a, ':');
        StringUtils.append(a, address.getPort());
    }

    /**
     * Appends the description of this socket, local-remote.
     */
    public Appendable append(Appendable a) {
        appendLocalSocketAddress(a);
        StringUtils.append(a, '-');
        appendRemoteSocketAddress(a);
        return a;
    }

    @Override
    public String toString() {
        return append(new StringBuilder(64)).toString();
    }

    /**
     * Logs at FINEST the length bytes just sent, those before the position.
     */
    void logOutgoingPacket(PooledByteBuffer buffer, int length) {
        if (s_log.isLoggable(Level.FINEST)) {
            // After a write the position has moved past the sent bytes, so they start at position
            // minus length: a position of 120 after sending 100 bytes logs bytes 20 to 119.
            logPacket("logOutgoingPacket", "Sent", buffer, buffer.position() - length, length);
        }
    }

    /**
     * Logs at FINEST the bytes about to be read, from the position to the limit.
     */
    void logIncomingPacket(PooledByteBuffer buffer) {
        if (s_log.isLoggable(Level.FINEST)) {
            // When packet logging is off only the FINEST check is paid, and no bytes are copied.
            logPacket("logIncomingPacket", "Received", buffer, buffer.position(), buffer.remaining());
        }
    }

    private void logPacket(String method, String what, PooledByteBuffer buffer, int offset, int length) {
        // Absolute reads leave the position and the limit as they were.
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; ++i) {
            bytes[i] = buffer.get(offset + i);
        }
        // Sized for the header plus about five characters per dumped byte, so the builder need not
        // grow.
        StringBuilder sb = new StringBuilder(64 + 5 * length);
        sb.append(what).append(" [").append(length).append("] bytes on [");
        append(sb);
        sb.append("]\r\n");
        StringUtils.hexDump(sb, bytes, 0, length);
        // logp names the method explicitly, so the record shows logOutgoingPacket or
        // logIncomingPacket rather than logPacket.
        s_log.logp(Level.FINEST, s_log.getName(), method, sb.toString());
    }
}
