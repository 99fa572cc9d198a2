package com.ibm.protocol.tcpip.impl;

import com.ibm.protocol.util.config.PooledByteBuffer;

/**
 * Represent an intention of writing data on the socket (offload it to the selector thread)
 */
public class WriteIntention<T> implements Intention {
    private final BaseSocketImpl<T> m_socket;
    private final PooledByteBuffer m_data;
    private final T m_context;

    /**
     * @param socket Socket on which this intention is intended
     * @param data buffer to write
     * @param context context passed along with the data
     */
    public WriteIntention(final BaseSocketImpl<T> socket, PooledByteBuffer data, T context) {
        m_socket = socket;
        m_data = data;
        m_context = context;
    }

    @Override
    public void run() {
        // run() executes on the selector thread, where safeSend is meant to be called. The buffer
        // and context are passed on unchanged.
        m_socket.safeSend(m_data, m_context);
    }
}
