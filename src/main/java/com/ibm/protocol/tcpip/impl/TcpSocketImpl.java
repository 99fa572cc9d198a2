package com.ibm.protocol.tcpip.impl;

import com.ibm.protocol.tcpip.TcpSocket;
import com.ibm.protocol.tcpip.TcpSocketListener;
import com.ibm.protocol.util.config.PooledByteBuffer;
import com.ibm.ws.sip.stack.logging.Logger;
import com.ibm.ws.sip.stack.util.Queue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;

/**
 * Implementation of a single TCP socket over a non-blocking socket channel.
 *
 * Outbound data is written one buffer at a time. A buffer that cannot be written completely is queued, and
 * writing resumes once the selector reports that the channel is writable again.
 */
public abstract class TcpSocketImpl<T> extends BaseSocketImpl<T> implements NetworkEventListener, TcpSocket<T> {
    private static final java.util.logging.Logger s_log = Logger.getLogger(TcpSocketImpl.class);

    /**
     * A socket only moves forward through these states. CLOSING means a close was requested while
     * queued buffers may still be sent, and CLOSED means the channel itself is closed.
     */
    private enum State {CONNECTED, CLOSING, CLOSED}

    /**
     * The underlying socket channel, fixed for the lifetime of this socket
     */
    private final SocketChannel m_socketChannel;
    private State m_state;

    /**
     * Null until the first call to getLocalAddressBytes, which looks the address up once and keeps
     * it.
     */
    private byte[] m_localAddressBytes = null;

    /**
     * Outbound buffer together with its context.
     *
     * @param buffer non-null byte buffer holding the outbound data.
     * @param context associated context object, the one that was passed to {@link #send}
     */
    static class OutboundPair<T> {
        PooledByteBuffer m_buffer;
        T m_context;

        OutboundPair (PooledByteBuffer buffer, T context) {
            m_buffer = buffer;
            m_context = context;
        }
    }

    /**
     * Buffers are kept in FIFO order. The head may be partly written: its position marks where the
     * next write resumes.
     */
    private final Queue<OutboundPair<T>> m_outboundQ;
    private static final int INITIAL_Q_SIZE = 8;

    /**
     * Whether write permission is currently granted (always false when queue is not empty)
     */
    private boolean m_writePermitted;

    /**
     * Used for sending messages from non-direct byte buffers
     */
    private ByteBuffer m_sendBuffer;

    /**
     * @param socketChannel the underlying socket channel
     */
    protected TcpSocketImpl(SocketChannel socketChannel,
                            InetSocketAddress remoteSocketAddress)
    {
        super(remoteSocketAddress);
        m_socketChannel = socketChannel;
        m_state = State.CONNECTED;
        m_outboundQ = new Queue<OutboundPair<T>>(INITIAL_Q_SIZE);
        // Starts false, so the first send is queued and triggers a request for write permission.
        // The first writable event then drains the queue and grants permission.
        m_writePermitted = false;
        m_sendBuffer = null;
    }

    /**
     * @param buffer must be already limited at its reading limit
     */
    @Override
    protected void safeSend(PooledByteBuffer buffer, T context)
    {
        State state = m_state;
        // Once a close has been requested, new sends are not queued. They are reported as failed
        // to the listener, and a pending close goes on writing the queued buffers.
        if (state == State.CLOSING ||
            state == State.CLOSED)
        {
            getListener().dataSent(this, buffer, new IOException("Connection [" + this + "] is [" + state + ']'), context);
            return;
        }

        // If write permission is granted, try executing the write without queueing it
        if (m_writePermitted) {
            OutboundPair<T> pair = new OutboundPair<T>(buffer, context);
            int length = buffer.remaining();
            int written = write(pair);
            // -1 means the error was already reported. Only a partial write needs queuing: the
            // pair becomes the queue head with its position advanced, so writePermitted continues
            // from the unsent bytes.
            if (written != -1 && written < length) {
                m_outboundQ.add(pair);
                m_writePermitted = false;
                requestWritePermission();
            }
        }
        else {
            final int maxMessagesInQueue = getConfig().getMaxOutboundPendingMessages();
            // A limit of zero or less means unbounded. The limit counts buffers, not bytes.
            if (maxMessagesInQueue > 0 && m_outboundQ.size() >= maxMessagesInQueue) {
                if (s_log.isLoggable(Level.FINE)) {
                    s_log.logp(Level.FINE, s_log.getName(), "safeSend",
                               "outbound queue of socket [" + this + "] is full, with [" + m_outboundQ.size() +
                               "] pending buffers");
                }
                sent(buffer, new IOException("Queue is full"), context);
            }
            else {
                OutboundPair<T> pair = new OutboundPair<T>(buffer, context);
                m_outboundQ.add(pair);
                requestWritePermission();
            }
        }
    }

    /**
     * Notification that write permission has been granted. Resume writing the outbound queue until it's either
     * emptied or the socket refuses further writes.
     */
    private void writePermitted()
    {
        // Stops at the first partial write, so a later buffer never goes out before an earlier one
        // has finished.
        while(!m_outboundQ.isEmpty()) {
            OutboundPair<T> pair = m_outboundQ.peek();
            int length = pair.m_buffer.remaining();
            int written = write(pair);
            if (written == -1) {
                // Error already reported
                m_outboundQ.remove();
                return;
            }
            if (written < length) {
                // Sent partially - unable to send now - just wait for the next write-permitted event
                return;
            }

            // Sent completely - remove this item from the queue and try the next
            m_outboundQ.remove();
        }

        // Everything was written, no need to keep asking for write permissions
        m_writePermitted = true;
        // Permission is kept only after the queue is empty, so m_writePermitted stays false while
        // any buffer is queued.
        ceaseWritePermission();
        // A close requested while buffers were queued completes once the last one is written.
        if (m_state == State.CLOSING) {
            safeClose(false, null);
        }
    }

    /**
     * Write single buffer to the socket
     * 
     * @return -1 if write failed for any reason (error is reported), otherwise the number of bytes written
     */
    private int write(OutboundPair<T> pair) {
        PooledByteBuffer buffer = pair.m_buffer;
        T context = pair.m_context;

        // The position is set again from the saved value plus the bytes written. For example,
        // position 0 with 1000 remaining and 600 written leaves position 600 and 400 for the next
        // attempt.
        int pos = buffer.position();
        int length = buffer.remaining();
        try {
            ByteBuffer byteBuffer = getDirectBuffer(buffer);
            int written = m_socketChannel.write(byteBuffer);
            buffer.position(pos + written);

            // Log the buffer
            if (written > 0) {
                logOutgoingPacket(buffer, written);
            }

            // Success is reported only once the whole buffer has been written; a partial write
            // produces no report yet.
            if (written == length) {
                sent(buffer, null, context);
            } else {
                // Partial write - wait until the channel becomes writable again
                m_writePermitted = false;
                requestWritePermission();
            }
            return written;
        } catch (IOException e) {
            if (s_log.isLoggable(Level.FINE)) {
                s_log.logp(Level.FINE, s_log.getName(), "write", "Failed sending data on [" + this + ']', e);
            }
            sent(buffer, e, context);
            return -1;
        }
    }

    /**
     * Copies the content of a non-direct buffer into a reusable direct buffer
     * @param buffer - not null
     * @return ByteBuffer - direct byte buffer for sending 
     */
    private ByteBuffer getDirectBuffer(PooledByteBuffer buffer) {
        ByteBuffer wrappedByteBuffer = buffer.getWrappedBuffer();
        if(wrappedByteBuffer.isDirect()) {
            return wrappedByteBuffer;
        } else {
            int length = buffer.remaining();
            //create direct buffer if needed
            if(m_sendBuffer == null || m_sendBuffer.capacity() < length) {
                // The direct buffer grows to the largest message seen so far and is reused after
                // that; it never shrinks. For example, messages of 500 and then 800 bytes allocate
                // 500 and then 800, and a later 300-byte message reuses the 800.
                m_sendBuffer = ByteBuffer.allocateDirect(length);
            }
            
            // The limit must be reset to capacity because the previous flip left it at the
            // previous message's length. With capacity 800 and a last message of 300, putting 500
            // bytes without this would overflow.
            m_sendBuffer.position(0);
            m_sendBuffer.limit(m_sendBuffer.capacity());
            m_sendBuffer.put(wrappedByteBuffer);
            m_sendBuffer.flip();
            return m_sendBuffer;
        }     
    }

    private void sent(PooledByteBuffer buffer, IOException e, T context) {
    	// Every buffer is reported once: a failed buffer that is still queued is reported by the
    	// drain in safeClose.
    	if(e == null || m_outboundQ.isEmpty() || m_outboundQ.peek().m_buffer != buffer){
    		getListener().dataSent(this, buffer, e, context);
    	}
        if(e != null) {
            // Close on error, outbound queue is cleared and peer is notified about closure
            safeClose(false, e);
        }
    }

    private void requestWritePermission() {
        getSocketSelector().registerWrite(this);
    }

    private void ceaseWritePermission() {
        getSocketSelector().unregisterWrite(this);
    }

    /**
     * Receive data into socket buffer from socket.
     * Notify the listener of any error/new state
     * Called asynchronously when there's data
     * to in the socket buffer.
     */
    private void receive() {
        // Read in normal case means also to check end of stream
        // if end of stream we need to close/release code
        int read;
        PooledByteBuffer pooledBuffer;
        try {
            int receiveBufferSize = getReceiveBufferSize();
            pooledBuffer = getConfig().getByteBufferPool().getPooledBuffer(receiveBufferSize);
            ByteBuffer buffer = pooledBuffer.getWrappedBuffer();
            read = m_socketChannel.read(buffer);
        } catch (IOException e) {
            if (s_log.isLoggable(Level.FINE)) s_log.logp(Level.FINE, s_log.getName(), "receive", "error", e);
            // A read error closes the socket and also notifies the listener through closed().
            safeClose(true, e);
            return;
        }
        if(read == -1) {
            if (s_log.isLoggable(Level.FINER)) {
                s_log.logp(Level.FINER, s_log.getName(), "receive", "connection gracefully closed by peer [" + this + ']');
            }
            // At end of stream the channel keeps reporting readable, so read interest is dropped
            // before closing.
            getSocketSelector().unregisterRead(this);
            safeClose(true, null);
        }
        else {
            // The position is now at the end of data; flip sets the limit there and resets the position
            // for reading.
            pooledBuffer.flip();
            logIncomingPacket(pooledBuffer);
            getListener().dataReceived(this, pooledBuffer);
        }
    }
    
    /**
     * Enqueue a close intention for this socket
     * The real socket close will take place on the selector thread
     */
    public void close() {
        SocketSelector selector = getSocketSelector();
        // On the selector thread the close runs directly. Other threads queue it, so socket state
        // is only changed on the selector thread.
        if (selector.isSelectorThread()) {
            safeClose(false, null);
        }
        else {
            selector.queueCloseIntention(this);
        }
    }


    /**
     * Closes the socket and updates state
     * Notify the listener:
     *
     * 1. if notifyClosed == true, call closed() <br>
     * 2. if ioException != null, for each element remaining on m_outboundQ:
     *    call dataSent(data, ioException)
     *
     * @param notifyClosed should notify the listener also closed() or not.
     */
    void safeClose(boolean notifyClosed, IOException ioException) {
        // Repeated calls after the channel is closed do nothing.
        if (m_state == State.CLOSED) {
            return;
        }
        // The first time we're here, the listener is notified about closed/error; an error may
        // still end a pending close later.
        boolean first = m_state != State.CLOSING;
        m_state = State.CLOSING;
        TcpSocketListener<T> listener = getListener();

        // Notify about any remaining queued messages
        if (ioException != null) {
            // Every queued buffer is failed with the same exception, before closed() is
            // called.
            while (!m_outboundQ.isEmpty()) {
                OutboundPair<T> pr = m_outboundQ.remove();
                listener.dataSent(this, pr.m_buffer, ioException, pr.m_context);
            }
        }

        if (first && notifyClosed) {
            listener.closed(this, ioException);
        }

        // With no error and buffers still queued, the socket stays CLOSING and keeps writing.
        // writePermitted() calls back here once the queue is empty.
        if (ioException != null || m_outboundQ.isEmpty()) {
            // Close the underlying channel
            m_state = State.CLOSED;
            getSocketSelector().unregister(this);
            try {
                m_socketChannel.close();
            } catch(IOException closeIO) {
                if (s_log.isLoggable(Level.FINE)) s_log.logp(Level.FINE, s_log.getName(), "safeClose", "error", closeIO);
            }
        }
    }

    /**
     * Called when selector marks that it got a network event for
     * this socket
     *
     * @param selectionKey that was established on the socket channel
     */
    @Override
    public void onReady(SelectionKey selectionKey) {
        int readyOps = selectionKey.readyOps();
        // Reading is handled before writing when both are ready in the same event.
        if ((readyOps & SelectionKey.OP_READ) != 0) {
            receive();
        }
        if((readyOps & SelectionKey.OP_WRITE) != 0) {
            writePermitted();
        }
    }

    /**
     * @return the underlying socket channel
     */
    @Override
    public SelectableChannel getSelectableChannel() {
        return m_socketChannel;
    }

    protected SocketChannel getSocketChannel() {
        return m_socketChannel;
    }

    protected abstract TcpSocketListener<T> getListener();

    private int getReceiveBufferSize() throws SocketException {
        return m_socketChannel.socket().getReceiveBufferSize();
    }
    
    @Override
    public byte[] getLocalAddressBytes() {
    	if(m_localAddressBytes == null) {
	    	m_localAddressBytes = getConfig().getCacheService().getAddress(getLocalAddress());
    	}
        return m_localAddressBytes;
    }
}
