package com.ibm.protocol.tcpip;

/**
 * A connected TCP socket.
 */
public interface TcpSocket<T> extends Socket<T> {
    /**
     * Closes the socket once the buffers already sent are written.
     */
    void close();
}
