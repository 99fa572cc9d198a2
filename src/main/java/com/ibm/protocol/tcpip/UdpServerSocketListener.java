package com.ibm.protocol.tcpip;

import com.ibm.protocol.util.config.PooledByteBuffer;

import java.io.IOException;

/**
 * Receives the events of a UDP server socket, on the selector thread.
 */
public interface UdpServerSocketListener<T> extends ServerSocketListener {
    /**
     * A datagram arrived from the socket's remote address; the buffer is flipped
     * for reading and owned by the listener.
     */
    void dataReceived(UdpSocket<T> socket, PooledByteBuffer buffer);

    /**
     * A buffer given to send was sent (e null) or failed (e the cause).
     */
    void dataSent(UdpSocket<T> socket, PooledByteBuffer buffer, IOException e, T context);

    /**
     * The operating system's send buffer is full; sends fail until sendUnblocked.
     */
    void sendBlocked(UdpServerSocket<T> socket);

    /**
     * Sending is possible again.
     */
    void sendUnblocked(UdpServerSocket<T> socket);
}
