package com.ibm.protocol.tcpip;

import com.ibm.protocol.util.config.PooledByteBuffer;

import java.io.IOException;

/**
 * Receives the events of a TCP socket, on the selector thread.
 */
public interface TcpSocketListener<T> {
    /**
     * Data arrived; the buffer is flipped for reading and owned by the listener.
     */
    void dataReceived(TcpSocket<T> socket, PooledByteBuffer buffer);

    /**
     * A buffer given to send was sent (e null) or failed (e the cause).
     */
    void dataSent(TcpSocket<T> socket, PooledByteBuffer buffer, IOException e, T context);

    /**
     * The socket was closed by the peer (e null) or by an error (e the cause).
     */
    void closed(TcpSocket<T> socket, IOException e);
}
