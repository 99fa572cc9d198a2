/*
 * Public entry point for making sockets: newInstance ties an implementation to a configuration.
 * The two abstract methods hand back a bound UDP server socket or a connected TCP socket, and both
 * serve their listeners from the selector thread.
 */
package com.ibm.protocol.tcpip;

import com.ibm.protocol.tcpip.impl.SocketFactoryImpl;
import com.ibm.protocol.util.config.Configuration;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * A factory to make UDP server sockets and TCP sockets.
 */
public abstract class SocketFactory {
    /**
     * Get an instance for the configuration.
     *
     * @param configuration the settings of the sockets
     */
    public static SocketFactory newInstance(Configuration configuration) {
        // Each call makes a new factory that keeps a reference to the given configuration.
        return new SocketFactoryImpl(configuration);
    }

    /**
     * Creates a UDP server socket bound at once to the local address; started
     * reaches the listener when it can send.
     *
     * @throws IOException the bind failed
     */
    public abstract <T> UdpServerSocket<T> createUdpServerSocket(InetSocketAddress local,
            UdpServerSocketListener<T> listener) throws IOException;

    /**
     * Creates a TCP socket connected to the remote address, within the
     * configured connect timeout, reading through the selector.
     *
     * @throws IOException the connect failed
     */
    public abstract <T> TcpSocket<T> createTcpSocket(InetSocketAddress remote,
            TcpSocketListener<T> listener) throws IOException;
}
