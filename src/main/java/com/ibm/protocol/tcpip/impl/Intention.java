package com.ibm.protocol.tcpip.impl;

/**
 * Work offloaded to the selector thread.
 */
public interface Intention {
    /**
     * Runs on the selector thread.
     */
    void run();
}
