package com.ibm.protocol.tcpip;

import java.net.InetSocketAddress;

/**
 * A bound UDP socket that serves every remote peer.
 */
public interface UdpServerSocket<T> extends ServerSocket {
    /**
     * @return a socket that sends to the remote address through this server socket
     */
    UdpSocket<T> createWorkerSocket(InetSocketAddress remote);
}
