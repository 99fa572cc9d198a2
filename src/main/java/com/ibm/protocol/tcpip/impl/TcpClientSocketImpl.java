/*
 * A TCP socket made from a channel the factory has already connected. It supplies the listener,
 * configuration and local address its superclass asks for, and the factory then registers it for
 * reads.
 */
package com.ibm.protocol.tcpip.impl;

import com.ibm.protocol.tcpip.TcpSocketListener;
import com.ibm.protocol.util.config.Configuration;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * A TCP socket connected by the factory.
 */
public class TcpClientSocketImpl<T> extends TcpSocketImpl<T> {
    private final TcpSocketListener<T> m_listener;
    private final Configuration m_config;
    private final InetSocketAddress m_localSocketAddress;

    /**
     * @param socketChannel the connected channel
     * @param remoteSocketAddress the address of the remote peer
     * @param listener told of the socket's events
     * @param config the settings of the socket
     */
    public TcpClientSocketImpl(SocketChannel socketChannel, InetSocketAddress remoteSocketAddress,
            TcpSocketListener<T> listener, Configuration config) {
        super(socketChannel, remoteSocketAddress);
        m_listener = listener;
        m_config = config;
        // Read once here, while the channel is connected and therefore bound, and kept for the
        // socket's life; the cast is needed because the channel's socket reports a plain
        // SocketAddress.
        m_localSocketAddress = (InetSocketAddress) socketChannel.socket().getLocalSocketAddress();
    }

    @Override
    protected TcpSocketListener<T> getListener() {
        return m_listener;
    }

    @Override
    protected Configuration getConfig() {
        return m_config;
    }

    @Override
    public InetSocketAddress getLocalSocketAddress() {
        return m_localSocketAddress;
    }
}
