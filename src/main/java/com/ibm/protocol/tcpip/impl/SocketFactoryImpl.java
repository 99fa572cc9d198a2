/*
 * Implements the factory over one configuration. A UDP server socket is built and started at once,
 * so it is either bound or its failure thrown before it is returned. A TCP socket is connected in
 * blocking mode with the configured timeout, then switched to non-blocking and registered for
 * reads.
 */
package com.ibm.protocol.tcpip.impl;

import com.ibm.protocol.tcpip.SocketFactory;
import com.ibm.protocol.tcpip.TcpSocket;
import com.ibm.protocol.tcpip.TcpSocketListener;
import com.ibm.protocol.tcpip.UdpServerSocket;
import com.ibm.protocol.tcpip.UdpServerSocketListener;
import com.ibm.protocol.util.config.Configuration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * See docs of abstract superclass.
 */
public class SocketFactoryImpl extends SocketFactory {
    private final Configuration m_config;

    /**
     * @param config the settings of the sockets
     */
    public SocketFactoryImpl(Configuration config) {
        m_config = config;
    }

    /**
     * @return the settings of the sockets
     */
    public Configuration getConfig() {
        return m_config;
    }

    @Override
    public <T> UdpServerSocket<T> createUdpServerSocket(InetSocketAddress local,
            UdpServerSocketListener<T> listener) throws IOException {
        UdpServerSocketImpl<T> socket = new UdpServerSocketImpl<T>(local, listener, this);
        socket.start();
        return socket;
    }

    @Override
    public <T> TcpSocket<T> createTcpSocket(InetSocketAddress remote,
            TcpSocketListener<T> listener) throws IOException {
        SocketChannel channel = SocketChannel.open();
        try {
            // A blocking connect is the one that takes a timeout; 0 waits without limit.
            channel.socket().connect(remote, m_config.getConnectTimeout());
            // The selector accepts only non-blocking channels, so the mode changes after the
            // connect and before registration.
            channel.configureBlocking(false);
        } catch (IOException e) {
            // Closing the channel on a failed connect or mode change keeps it from leaking, and
            // the caller still gets the exception.
            channel.close();
            throw e;
        }
        TcpClientSocketImpl<T> socket = new TcpClientSocketImpl<T>(channel, remote, listener, m_config);
        // Off the selector thread the registration is queued, so the socket may be returned before
        // dataReceived can start.
        socket.getSocketSelector().registerRead(socket);
        return socket;
    }
}
