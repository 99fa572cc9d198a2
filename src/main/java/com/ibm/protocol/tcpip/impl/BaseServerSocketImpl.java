/*
 * Holds what the server sockets share. start binds through the subclass's bind, stores the address
 * actually bound and then calls postBind, and started forwards the outcome to whatever listener
 * getListener returns. The configuration and its selector are reached through the creating
 * factory. start and getSocketAddress lock the same object, so a listener told of the start from
 * another thread reads the bound address, not the requested one.
 */
package com.ibm.protocol.tcpip.impl;

import com.ibm.protocol.tcpip.ServerSocket;
import com.ibm.protocol.tcpip.ServerSocketListener;
import com.ibm.protocol.util.config.Configuration;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Common part of the server sockets: the bound address, the factory's
 * configuration and the start notification.
 */
public abstract class BaseServerSocketImpl implements ServerSocket, NetworkEventListener {
    private final SocketFactoryImpl m_socketFactory;

    /**
     * The requested address until bound, then the bound one.
     */
    private InetSocketAddress m_socketAddress;

    /**
     * @param localSocketAddress the address to bind
     * @param socketFactory the factory creating this socket
     */
    public BaseServerSocketImpl(InetSocketAddress localSocketAddress, SocketFactoryImpl socketFactory) {
        m_socketAddress = localSocketAddress;
        m_socketFactory = socketFactory;
    }

    /**
     * Binds the socket; the listener may be told it started before this returns,
     * so getSocketAddress waits for it. On failure the socket is closed.
     */
    synchronized void start() throws IOException {
        try {
            // The bound address replaces the requested one; with port 0, for instance,
            // getSocketAddress then gives the port the system chose.
            m_socketAddress = bind(m_socketAddress);
        } catch (IOException e) {
            // The exception still reaches the caller, so the factory returns no socket and the
            // caller never holds one it would have to close.
            unbind();
            throw e;
        }
        postBind();
    }

    /**
     * Binds the socket to the address.
     *
     * @return the bound address
     */
    public abstract InetSocketAddress bind(InetSocketAddress socketAddress) throws IOException;

    /**
     * Called once the socket is bound.
     */
    protected abstract void postBind();

    /**
     * @return the listener of this socket
     */
    protected abstract ServerSocketListener getListener();

    /**
     * Tells the listener that the socket started, or failed to.
     */
    protected void started(IOException e) {
        getListener().started(this, e);
    }

    /**
     * @return the configuration of the factory
     */
    public Configuration getConfig() {
        return m_socketFactory.getConfig();
    }

    /**
     * @return the selector serving this socket
     */
    public SocketSelector getSocketSelector() {
        return getConfig().getSocketSelector();
    }

    @Override
    public synchronized InetSocketAddress getSocketAddress() {
        return m_socketAddress;
    }

    /**
     * @return the bound IP address as text bytes, from the cache service
     */
    public byte[] getAddressBytes() {
        // Looked up on each call from the current address, which before start is still the
        // requested one.
        return getConfig().getCacheService().getAddress(getSocketAddress().getAddress());
    }
}
