package com.ibm.protocol.tcpip.impl;

import com.ibm.protocol.tcpip.UdpSocket;
import com.ibm.protocol.util.config.Configuration;
import com.ibm.protocol.util.config.PooledByteBuffer;
import com.ibm.ws.sip.stack.util.StringUtils;

import java.net.InetSocketAddress;

/**
 * UDP socket is a lightweight container for an API to the remote socket address.
 */
public class UdpSocketImpl<T> extends BaseSocketImpl<T> implements UdpSocket<T> {
    /**
     * All sending goes through this server socket's channel; this object holds only the remote
     * address.
     */
    private final UdpServerSocketImpl<T> m_serverSocket;

    /**
     * Constructor for a UDP server socket and remote socket address. Nothing is opened here; data is sent
     * through the server socket's channel.
     */
    public UdpSocketImpl(UdpServerSocketImpl<T> serverSocket,
                         InetSocketAddress remoteSocketAddress) {
        super(remoteSocketAddress);
        m_serverSocket = serverSocket;
    }

    /**
     * @param buffer must be already limited at its reading limit
     */
    @Override
    protected void safeSend(PooledByteBuffer buffer, T context) {
        // The send completes or fails immediately; the outcome is reported through the server
        // listener's dataSent.
        m_serverSocket.send(this, buffer, getRemoteSocketAddress(), context);
    }

    @Override
    protected Configuration getConfig() {
        return m_serverSocket.getConfig();
    }

    @Override
    public InetSocketAddress getLocalSocketAddress() {
        return m_serverSocket.getSocketAddress();
    }

    /**
     * @return the local address bytes of the underlying socket.
     */
    public byte[] getLocalAddressBytes() {
        // Every UdpSocketImpl of the same server socket shares this local address.
        return m_serverSocket.getAddressBytes();
    }

    /**
     * Get the description of this connection for debug.
     */
    @Override
    public Appendable append(Appendable builder) {
        // Produces "local-remote", with the local address first.
        appendLocalSocketAddress(builder);
        StringUtils.append(builder, '-');
        appendRemoteSocketAddress(builder);
        return builder;
    }
}
