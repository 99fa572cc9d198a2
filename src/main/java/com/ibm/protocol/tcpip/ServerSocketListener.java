package com.ibm.protocol.tcpip;

import java.io.IOException;

/**
 * Receives the events of a server socket, on the selector thread.
 */
public interface ServerSocketListener {
    /**
     * The server socket started (e null) or failed to (e the cause).
     */
    void started(ServerSocket socket, IOException e);
}
