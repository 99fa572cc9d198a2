package com.ibm.protocol.tcpip;

/**
 * A UDP socket towards one remote peer, sending through its server socket.
 */
public interface UdpSocket<T> extends Socket<T> {
}
