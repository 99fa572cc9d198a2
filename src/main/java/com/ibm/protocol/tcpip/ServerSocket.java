package com.ibm.protocol.tcpip;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * A bound server socket.
 */
public interface ServerSocket {
    /**
     * @return the bound address
     */
    InetSocketAddress getSocketAddress();

    /**
     * Closes the server socket.
     */
    void unbind() throws IOException;
}
