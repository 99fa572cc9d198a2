package com.ibm.protocol.tcpip.impl;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * A channel's owner, told by the selector when the channel is ready.
 */
public interface NetworkEventListener {
    /**
     * Called on the selector thread with the ready key.
     */
    void onReady(SelectionKey selectionKey);

    /**
     * @return the channel registered with the selector
     */
    SelectableChannel getSelectableChannel();
}
