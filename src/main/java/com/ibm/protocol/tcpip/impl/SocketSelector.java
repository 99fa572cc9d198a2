/*
 * Other classes reach the selector thread in two ways: through queueIntention, which adds work and
 * wakes the blocking select, and through the interest methods, which all funnel into
 * changeInterest and queue themselves when called off the thread. Each channel is registered with
 * its NetworkEventListener as the attachment, which is how the loop finds whom to call for a ready
 * key. One pass of the loop handles all ready keys first and then drains every queued intention.
 */
package com.ibm.protocol.tcpip.impl;

import com.ibm.ws.sip.stack.logging.Logger;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

/**
 * One daemon thread that selects the registered channels, tells each ready
 * channel's listener, then runs the queued intentions. Socket state is only
 * changed on this thread; other threads queue their work and wake it.
 */
public class SocketSelector {
    private static final java.util.logging.Logger s_log = Logger.getLogger(SocketSelector.class);

    private final Selector m_selector;

    /**
     * Work queued by other threads, run after each select.
     */
    private final Queue<Intention> m_intentions;

    private final Thread m_thread;

    /**
     * Opens the selector and starts its thread.
     *
     * @param queueConcurrency true for a lock-free intention queue, false for a locking one
     */
    public SocketSelector(boolean queueConcurrency) {
        try {
            m_selector = Selector.open();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open selector", e);
        }
        // Both queues accept adds from many threads at once, and poll on either returns null when
        // empty, which ends the drain in the loop.
        m_intentions = queueConcurrency ?
            new ConcurrentLinkedQueue<Intention>() :
            new LinkedBlockingQueue<Intention>();
        m_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "SocketSelector");
        // As a daemon the thread does not keep the JVM alive, which is why the echo example joins
        // its own main thread.
        m_thread.setDaemon(true);
        m_thread.start();
    }

    /**
     * The selector loop.
     */
    private void loop() {
        while (true) {
            try {
                // Blocks until a registered channel is ready or wakeup is called; on failure the
                // error is logged and the loop still goes on to handle keys and intentions.
                m_selector.select();
            } catch (IOException e) {
                if (s_log.isLoggable(Level.SEVERE)) {
                    s_log.log(Level.SEVERE, "select failed", e);
                }
            }
            // A copy, so that a listener may select again while the keys are handled.
            Object[] keys = m_selector.selectedKeys().toArray();
            // The selector never removes handled keys from its selected set, so without this clear
            // a key would be handed out again after every select.
            m_selector.selectedKeys().clear();
            for (Object o : keys) {
                SelectionKey key = (SelectionKey) o;
                // A RuntimeException from one listener is logged and the next key is still
                // handled; without the catch the selector thread would end.
                try {
                    // An earlier listener may have closed this channel.
                    if (key.isValid()) {
                        ((NetworkEventListener) key.attachment()).onReady(key);
                    }
                } catch (RuntimeException e) {
                    log("onReady", e);
                }
            }
            Intention intention;
            // The loop stops only on an empty queue, so intentions queued while draining run in
            // this same pass, including those an intention queues itself.
            while ((intention = m_intentions.poll()) != null) {
                try {
                    intention.run();
                } catch (RuntimeException e) {
                    log("run", e);
                }
            }
        }
    }

    private void log(String method, RuntimeException e) {
        if (s_log.isLoggable(Level.SEVERE)) {
            s_log.logp(Level.SEVERE, s_log.getName(), method, "listener failed", e);
        }
    }

    /**
     * @return true on the selector thread
     */
    public boolean isSelectorThread() {
        return Thread.currentThread() == m_thread;
    }

    /**
     * Queues the intention to run on the selector thread, and wakes it.
     */
    public void queueIntention(Intention intention) {
        // Adding before waking means the select that returns finds the intention already queued;
        // if no select is in progress, wakeup makes the next one return at once.
        m_intentions.add(intention);
        m_selector.wakeup();
    }

    /**
     * Queues the close of the socket, to run on the selector thread.
     */
    public void queueCloseIntention(final TcpSocketImpl<?> socket) {
        // The close is queued even when this is called on the selector thread, so it never runs
        // inside the caller's own code but later, in the drain.
        queueIntention(new Intention() {
            @Override
            public void run() {
                socket.safeClose(false, null);
            }
        });
    }

    /**
     * Adds read interest for the listener's channel.
     */
    public void registerRead(NetworkEventListener listener) {
        changeInterest(listener, SelectionKey.OP_READ, 0);
    }

    /**
     * Adds write interest for the listener's channel.
     */
    public void registerWrite(NetworkEventListener listener) {
        changeInterest(listener, SelectionKey.OP_WRITE, 0);
    }

    /**
     * Adds read and write interest for the listener's channel.
     */
    public void registerReadAndWrite(NetworkEventListener listener) {
        changeInterest(listener, SelectionKey.OP_READ | SelectionKey.OP_WRITE, 0);
    }

    /**
     * Removes read interest for the listener's channel.
     */
    public void unregisterRead(NetworkEventListener listener) {
        changeInterest(listener, 0, SelectionKey.OP_READ);
    }

    /**
     * Removes write interest for the listener's channel.
     */
    public void unregisterWrite(NetworkEventListener listener) {
        changeInterest(listener, 0, SelectionKey.OP_WRITE);
    }

    /**
     * Cancels the key of the listener's channel.
     */
    public void unregister(NetworkEventListener listener) {
        // In changeInterest a removal of -1 means cancel the key rather than clear interest bits.
        changeInterest(listener, 0, -1);
    }

    /**
     * Selects at once, so that the keys of closed channels are released; off the
     * selector thread, wakes the selector for it.
     */
    public void selectNow() {
        // Off the thread, waking the select is enough, because the select's return also releases
        // cancelled keys.
        if (!isSelectorThread()) {
            m_selector.wakeup();
            return;
        }
        try {
            m_selector.selectNow();
        } catch (IOException e) {
            if (s_log.isLoggable(Level.FINE)) {
                s_log.logp(Level.FINE, s_log.getName(), "selectNow", "error", e);
            }
        }
    }

    /**
     * Adds and removes interest on the selector thread; a removal of -1 cancels the key.
     */
    private void changeInterest(final NetworkEventListener listener, final int add, final int remove) {
        if (!isSelectorThread()) {
            queueIntention(new Intention() {
                @Override
                public void run() {
                    // Runs again on the selector thread, where isSelectorThread is true, so it
                    // does not queue a second time.
                    changeInterest(listener, add, remove);
                }
            });
            return;
        }
        SelectableChannel channel = listener.getSelectableChannel();
        SelectionKey key = channel.keyFor(m_selector);
        try {
            if (key == null) {
                // A channel not yet registered is registered with the listener attached; a removal
                // on such a channel does nothing.
                if (add != 0) {
                    channel.register(m_selector, add, listener);
                }
            } else if (remove == -1) {
                key.cancel();
            } else {
                // With READ and WRITE set, unregisterWrite passes add 0 and remove OP_WRITE: (5 |
                // 0) & ~4 is 1, leaving only OP_READ.
                key.interestOps((key.interestOps() | add) & ~remove);
            }
        } catch (IOException | CancelledKeyException e) {
            // The channel was closed meanwhile.
            if (s_log.isLoggable(Level.FINE)) {
                s_log.logp(Level.FINE, s_log.getName(), "changeInterest", "channel closed", e);
            }
        }
    }
}
