package com.ibm.protocol.tcpip;

import com.ibm.protocol.util.config.PooledByteBuffer;

import java.net.InetSocketAddress;

/**
 * The members common to UDP and TCP sockets.
 */
public interface Socket<T> {
    /**
     * Sends the buffer, flipped to what is to go out; the outcome comes back
     * through the listener's dataSent, with the context.
     */
    void send(PooledByteBuffer buffer, T context);

    /**
     * @return the address of the remote peer
     */
    InetSocketAddress getRemoteSocketAddress();

    /**
     * @return the local address of this socket
     */
    InetSocketAddress getLocalSocketAddress();

    /**
     * @return the local address as text bytes, to be written into headers
     */
    byte[] getLocalAddressBytes();
}
