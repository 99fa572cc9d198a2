package com.ibm.protocol.tcpip.impl;

import com.ibm.protocol.tcpip.UdpServerSocket;
import com.ibm.protocol.tcpip.UdpServerSocketListener;
import com.ibm.protocol.tcpip.UdpSocket;
import com.ibm.protocol.util.config.Configuration;
import com.ibm.protocol.util.config.PooledByteBuffer;
import com.ibm.ws.sip.stack.logging.Logger;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.logging.Level;

/**
 * NIO based UDP server socket. A single non-blocking datagram channel serves all remote peers;
 * each remote peer is represented by a lightweight {@link UdpSocketImpl}.
 */
public class UdpServerSocketImpl<T> extends BaseServerSocketImpl implements UdpServerSocket<T> {
    private static final java.util.logging.Logger s_log = Logger.getLogger(UdpServerSocketImpl.class);

    /**
     * This one channel is shared by every UdpSocketImpl created for a remote peer.
     */
    private final DatagramChannel m_serverSocketChannel;

    private final UdpServerSocketListener<T> m_listener;

    private final int m_bufferSize;
    /**
     * A single direct buffer is reused for every datagram. A datagram longer than m_bufferSize is
     * truncated by DatagramChannel.receive.
     */
    private final ByteBuffer m_receiveBuffer;
    private ByteBuffer m_sendBuffer;

    /**
     * Whether write permission was granted and we are permitted to send
     */
    private boolean m_writePermitted;

    /**
     * Whether <code>started</code> have already been called on the listener
     */
    private boolean m_startedNotified;

    public UdpServerSocketImpl(InetSocketAddress localSocketAddress,
                               UdpServerSocketListener<T> listener,
                               SocketFactoryImpl socketFactory)
        throws IOException
    {
        super(localSocketAddress, socketFactory);
        m_serverSocketChannel = DatagramChannel.open();
        m_serverSocketChannel.configureBlocking(false);
        m_listener = listener;
        Configuration config = socketFactory.getConfig();
        m_bufferSize = config.getUdpBufferSize();
        final DatagramSocket serverSocket = m_serverSocketChannel.socket();
        // The operating system buffers are sized to match m_bufferSize.
        serverSocket.setReceiveBufferSize(m_bufferSize);
        serverSocket.setSendBufferSize(m_bufferSize);
        m_receiveBuffer = ByteBuffer.allocateDirect(m_bufferSize);
        m_sendBuffer = null;
        m_writePermitted = false;
        m_startedNotified = false;
    }

    @Override
	public InetSocketAddress bind(InetSocketAddress socketAddress) throws IOException {
    	DatagramSocket serverSocket = m_serverSocketChannel.socket();
    	serverSocket.bind(socketAddress);
        // Write interest is registered as well, so the first writable event runs writePermitted,
        // which reports started().
        getSocketSelector().registerReadAndWrite(this);
        return (InetSocketAddress) serverSocket.getLocalSocketAddress();
    }

    /**
     * Stop the handler.
     */
    @Override
    public void unbind() throws IOException {
        DatagramSocket serverSocket = m_serverSocketChannel.socket();
        // The socket and the channel are checked separately because either one may already be
        // closed without the other.
        boolean serverSocketStarted = !serverSocket.isClosed();
        boolean serverChannelStarted = m_serverSocketChannel.isOpen();

        if (serverSocketStarted) {
            serverSocket.close();
        }
        else if (s_log.isLoggable(Level.WARNING)) {
            s_log.log(Level.WARNING,
                      "cannot stop server socket [" + this + "] because it's not started");
        }

        // just in case sometimes one of them is closed and the other isn't
        if (serverChannelStarted) {
            try {
                m_serverSocketChannel.close();
            }
            catch (IOException ioException) {
                // failure to close is only logged
                if (s_log.isLoggable(Level.WARNING)) {
                    s_log.log(Level.WARNING, "IOException during server channel close", ioException);
                }
            }
        }
        else if (s_log.isLoggable(Level.WARNING)) {
            s_log.log(Level.WARNING, "cannot stop server socket channel [" + this + "] because it's not started");
        }

        // a final select so that we get the close event for this key
        getSocketSelector().selectNow();
    }

    @Override
    protected void postBind() {
    }


    /**
     * Send data by given client socket implementation
     */
    void send(UdpSocketImpl<T> clientSocket, PooledByteBuffer buffer, InetSocketAddress remoteAddr, T context) {
        IOException exception;
        // The length is captured before writing because sending consumes the buffer's remaining
        // bytes.
        int length = buffer.remaining();
        try {
            write(buffer, remoteAddr);

            // Log the buffer
            clientSocket.logOutgoingPacket(buffer, length);
            exception = null;
        } catch (IOException e) {
            if (s_log.isLoggable(Level.FINE)) {
                s_log.logp(Level.FINE, s_log.getName(), "send", "Failed sending data on [" + this + ']', e);
            }
            exception = e;
        }

        // Success and failure are both reported through dataSent. UDP keeps no queue, so a
        // datagram that cannot be sent now is failed rather than retried.
        sent(clientSocket, buffer, exception, context);
    }

    private void write(PooledByteBuffer buffer, InetSocketAddress remoteAddress) throws IOException {
        if (!m_writePermitted) {
            if (s_log.isLoggable(Level.FINE)) {
                s_log.logp(Level.FINE, s_log.getName(), "write", "No write permission on UDP server socket [" + this + ']');
            }
            // Sends fail immediately before the first writable event, and while the socket is
            // blocked.
            throw new IOException("No write permission");
        }

        ByteBuffer byteBuffer = getDirectBuffer(buffer);
        int written =  m_serverSocketChannel.send(byteBuffer, remoteAddress);
        // In non-blocking mode a datagram is sent whole or not at all; a return of 0 means there
        // was no room in the send buffer.
        if (written == 0) {
            if (s_log.isLoggable(Level.FINE)) {
                s_log.logp(Level.FINE, s_log.getName(), "write", "Outbound buffer of UDP server socket [" + this
                           + "] is full, size [" + getSendBufferSize() + ']');
            }
            // sendBlocked here is paired with sendUnblocked on the next writable event in
            // writePermitted.
            m_writePermitted = false;
            m_listener.sendBlocked(this);
            requestWritePermission();
            throw new IOException("Queue is full");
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
                m_sendBuffer = ByteBuffer.allocateDirect(length);
            }
            
            // The limit is reset to capacity because the previous flip left it at the previous
            // datagram's length.
            m_sendBuffer.position(0);
            m_sendBuffer.limit(m_sendBuffer.capacity());
            m_sendBuffer.put(wrappedByteBuffer);
            m_sendBuffer.flip();
            return m_sendBuffer;
        }     
    }    

    /**
     * Notification that write permission has been granted. Sending is allowed again; the listener is told
     * that the socket started on the first grant, and that sending is unblocked on later ones.
     */
    private void writePermitted() {
        m_writePermitted = true;
        ceaseWritePermission();
        // The first grant reports started(); every later grant reports that sending is unblocked.
        if (m_startedNotified) {
            m_listener.sendUnblocked(this);
        }
        else {
            m_startedNotified = true;
            started(null);
        }
    }

    private void sent(UdpSocketImpl<T> clientSocket, PooledByteBuffer buffer, IOException exception, T context) {
        getListener().dataSent(clientSocket, buffer, exception, context);
    }

    private void requestWritePermission() {
        getSocketSelector().registerWrite(this);
    }

    private void ceaseWritePermission() {
        getSocketSelector().unregisterWrite(this);
    }

    /**
     * Receive from the underlying datagram socket.
     * Notify the listener of any error/new state
     * Called asynchronously when there's data
     * to read pending on the receive buffer.
     */
    private void receive() {
        // rewind to make sure we get the whole thing
        m_receiveBuffer.rewind();

        SocketAddress remoteAddress;
        try {
            remoteAddress = m_serverSocketChannel.receive(m_receiveBuffer);
        } catch (IOException e) {
            if (s_log.isLoggable(Level.FINE)) {
                s_log.logp(Level.FINE, s_log.getName(), "receive", toString(), e);
            }
            return;
        }

        // Check for "did not read anything"
        if (remoteAddress == null) {
            if (s_log.isLoggable(Level.FINE)) {
                s_log.logp(Level.FINE, s_log.getName(), "receive", "No data to read on [" + this + ']');
            }
            return;
        }
        
        // After receive, the position equals the datagram length, so the pooled buffer is sized
        // exactly to it. A 300-byte datagram gives position 300 and a 300-byte request.
        PooledByteBuffer pooledBuffer = getConfig().getByteBufferPool().getPooledBuffer(m_receiveBuffer.position());

        // The position is now at the end of data, the limit should be at the capacity.
        m_receiveBuffer.flip();
        pooledBuffer.put(m_receiveBuffer);
        pooledBuffer.flip();
        // Clear restores the limit to capacity, which the flip had moved to the data end, so the
        // next receive can use the whole buffer.
        m_receiveBuffer.clear();

        if (!(remoteAddress instanceof InetSocketAddress)) {
            if (s_log.isLoggable(Level.FINE)) {
                s_log.logp(Level.FINE, s_log.getName(),
                           "receive", "Unexpected type of source address [" +
                           remoteAddress.getClass().getName() + ']');
            }
            return;
        }
        InetSocketAddress remoteSocketAddress = (InetSocketAddress) remoteAddress;

        // A new lightweight socket is created for every datagram; no per-peer state is kept
        // between datagrams.
        UdpSocketImpl<T> clientSocket = new UdpSocketImpl<T>(this, remoteSocketAddress);
        clientSocket.logIncomingPacket(pooledBuffer);
        m_listener.dataReceived(clientSocket, pooledBuffer);
    }

    /**
     * Called when selector marks that it got a network event for
     * this socket
     *
     * @param selectionKey that was established on the selectable channel
     */
    @Override
    public void onReady(SelectionKey selectionKey) {
        int readyOps = selectionKey.readyOps();
        // Write is handled before read, so on the first event started() is reported before any
        // dataReceived.
        if((readyOps & SelectionKey.OP_WRITE) != 0) {
            writePermitted();
        }
        if ((readyOps & SelectionKey.OP_READ) != 0) {
            receive();
        }
    }

    @Override
    protected UdpServerSocketListener<T> getListener() {
        return m_listener;
    }

    /**
     * @return the datagram channel that is used to send and receive
     */
    @Override
    public DatagramChannel getSelectableChannel() {
        return m_serverSocketChannel;
    }

    private int getSendBufferSize() throws SocketException {
        return m_serverSocketChannel.socket().getSendBufferSize();
    }

    @Override
    public UdpSocket<T> createWorkerSocket(InetSocketAddress remoteAddress) {
        return new UdpSocketImpl<T>(this, remoteAddress);
    }
}
