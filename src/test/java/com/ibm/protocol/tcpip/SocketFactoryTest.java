/*
 * Exercises the UDP server sockets and TCP sockets that a Configuration's socket factory makes,
 * talking over loopback to plain java.net sockets on the test thread. Every listener call lands in
 * Recorder, which turns it into an Event on a blocking queue; the test takes events in order with
 * next, which waits up to 5 seconds and checks both the call's name and that it ran on the
 * selector thread. Sends come from the test thread or from inside a callback, and each completion
 * returns as a dataSent event carrying the caller's context string.
 */
package com.ibm.protocol.tcpip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.protocol.util.config.Configuration;
import com.ibm.protocol.util.config.PooledByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * UDP server sockets and TCP sockets made by the factory, on loopback.
 */
public class SocketFactoryTest {
    /**
     * Binding everything to loopback keeps the traffic on this host and makes the expected local
     * and remote addresses predictable.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * One event a listener call, recorded on the selector thread.
     */
    static class Event {
        /**
         * Name of the listener method, such as started or dataSent, that next compares with.
         */
        String m_name;
        /**
         * The socket the call was about, compared by identity where the test knows which socket to
         * expect.
         */
        Object m_socket;
        PooledByteBuffer m_buffer;
        /**
         * Null when the call reports success.
         */
        IOException m_exception;
        /**
         * The send context passed back by dataSent, or the bound port as text for started.
         */
        String m_context;
        /**
         * Buffer content taken at the time of the call, so later reuse of the buffer cannot change
         * what is checked.
         */
        String m_text;
        /**
         * Whether the call ran on the selector thread; next asserts it for every event.
         */
        boolean m_onSelector;
    }

    /**
     * Records every call of both listener kinds.
     */
    static class Recorder implements UdpServerSocketListener<String>, TcpSocketListener<String> {
        /**
         * Filled by the selector thread and drained by the test thread; the queue carries events
         * across and keeps their order.
         */
        final BlockingQueue<Event> m_events = new LinkedBlockingQueue<Event>();
        /**
         * Needed to ask the configuration's selector whether the current thread is its own.
         */
        final Configuration m_config;
        /** Sends that dataReceived makes, on the selector thread. */
        PooledByteBuffer[] m_replies = new PooledByteBuffer[0];

        Recorder(Configuration config) {
            m_config = config;
        }

        /**
         * Builds and queues the event on the calling thread, so the thread check and the buffer
         * text reflect the moment of the call.
         */
        void add(String name, Object socket, PooledByteBuffer buffer, IOException e, String context) {
            Event event = new Event();
            event.m_name = name;
            event.m_socket = socket;
            event.m_buffer = buffer;
            event.m_exception = e;
            event.m_context = context;
            event.m_text = buffer == null ? null : buffer.toString();
            event.m_onSelector = m_config.getSocketSelector().isSelectorThread();
            m_events.add(event);
        }

        /**
         * Taking events one at a time makes each test assert the exact order of calls; a timeout
         * gives null and fails with the expected name in the message.
         */
        Event next(String name) throws InterruptedException {
            Event event = m_events.poll(5, TimeUnit.SECONDS);
            assertNotNull("no " + name, event);
            assertEquals(name, event.m_name);
            assertTrue(event.m_onSelector);
            return event;
        }

        /**
         * Records the port actually bound as the context, so a socket asked for port 0 can be
         * checked against the port it reports.
         */
        public void started(ServerSocket socket, IOException e) {
            add("started", socket, null, e, String.valueOf(socket.getSocketAddress().getPort()));
        }

        public void dataReceived(UdpSocket<String> socket, PooledByteBuffer buffer) {
            add("dataReceived", socket, buffer, null, null);
        }

        public void dataSent(UdpSocket<String> socket, PooledByteBuffer buffer, IOException e, String context) {
            add("dataSent", socket, buffer, e, context);
        }

        /**
         * UDP flow-control calls are ignored; no test waits for them.
         */
        public void sendBlocked(UdpServerSocket<String> socket) {
        }

        public void sendUnblocked(UdpServerSocket<String> socket) {
        }

        /**
         * The data is recorded before the replies go out, so this event is queued ahead of any
         * dataSent a send reports at once; reply contexts are the indexes 0, 1 and so on.
         */
        public void dataReceived(TcpSocket<String> socket, PooledByteBuffer buffer) {
            add("dataReceived", socket, buffer, null, null);
            for (int i = 0; i < m_replies.length; ++i) {
                socket.send(m_replies[i], String.valueOf(i));
            }
        }

        public void dataSent(TcpSocket<String> socket, PooledByteBuffer buffer, IOException e, String context) {
            add("dataSent", socket, buffer, e, context);
        }

        public void closed(TcpSocket<String> socket, IOException e) {
            add("closed", socket, null, e, null);
        }
    }

    /**
     * Keys and values alternate, so config("a", "1") sets a to 1 on top of a logging level of
     * WARNING.
     */
    private static Configuration config(String... keyValues) {
        Properties properties = new Properties();
        properties.setProperty("log.level", "WARNING");
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return new Configuration(properties, null);
    }

    private static PooledByteBuffer buffer(Configuration config, String text) {
        return config.getByteBufferPool().getPooledBuffer(text);
    }

    /**
     * Blocks for one datagram, up to the socket's timeout, and decodes at most 100 bytes of it;
     * the test messages are far shorter.
     */
    private static String receive(DatagramSocket socket) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[100], 100);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
    }

    /**
     * Reads until end of stream, so it returns only once the other side has finished writing and
     * ended its output.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        for (int n; (n = in.read(chunk)) != -1; ) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void udpServerSocketReceivesSendsAndUnbinds() throws Exception {
        Configuration config = config();
        Recorder recorder = new Recorder(config);
        // Port 0 lets the system pick a free port; the started event then reports the real one.
        UdpServerSocket<String> server = config.getSocketFactory()
            .createUdpServerSocket(new InetSocketAddress(LOOPBACK, 0), recorder);
        Event started = recorder.next("started");
        assertSame(server, started.m_socket);
        assertNull(started.m_exception);
        int port = server.getSocketAddress().getPort();
        assertEquals(String.valueOf(port), started.m_context);
        // Proves the socket was bound to a real port rather than the 0 it was asked for.
        assertTrue(port != 0);

        // peer sends and receives; quiet never sends, to show that the server can reach an address
        // it has not heard from.
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK);
             DatagramSocket quiet = new DatagramSocket(0, LOOPBACK)) {
            // Timeouts turn a missing datagram into an exception instead of a hung test.
            peer.setSoTimeout(5000);
            quiet.setSoTimeout(5000);
            byte[] ping = "ping".getBytes("UTF-8");
            peer.send(new DatagramPacket(ping, ping.length, LOOPBACK, port));
            // The datagram arrives as a dataReceived whose socket is a worker for the sending
            // peer, not the server itself.
            Event received = recorder.next("dataReceived");
            assertEquals("ping", received.m_text);
            UdpSocket<String> worker = (UdpSocket<String>) received.m_socket;
            // The worker's remote end is the peer and its local port is the server's, so replies
            // leave from the bound port.
            assertEquals(peer.getLocalSocketAddress(), worker.getRemoteSocketAddress());
            assertEquals(port, worker.getLocalSocketAddress().getPort());
            // getLocalAddressBytes holds the local address as ASCII text, not as the raw address
            // bytes.
            assertArrayEquals(LOOPBACK.getHostAddress().getBytes("US-ASCII"), worker.getLocalAddressBytes());

            // Sent back from this thread, through the selector thread.
            worker.send(received.m_buffer, "echo");
            // The echo reuses the received buffer; its dataSent carries the echo context and no
            // exception, and the peer then reads ping back.
            Event sent = recorder.next("dataSent");
            assertNull(sent.m_exception);
            assertEquals("echo", sent.m_context);
            assertEquals("ping", receive(peer));

            // A peer that never wrote.
            server.createWorkerSocket((InetSocketAddress) quiet.getLocalSocketAddress())
                .send(buffer(config, "hello"), "first");
            // createWorkerSocket makes a worker straight from an address, and its send completes
            // without an exception.
            assertNull(recorder.next("dataSent").m_exception);
            assertEquals("hello", receive(quiet));

            // The port is taken.
            try {
                // peer already holds this address, so binding the server there must throw
                // IOException straight from createUdpServerSocket.
                config.getSocketFactory().createUdpServerSocket(
                    (InetSocketAddress) peer.getLocalSocketAddress(), new Recorder(config));
                fail("bound a port in use");
            } catch (IOException expected) {
            }
        }

        // Once unbound, the port is free again.
        server.unbind();
        // The port may still be held right after unbind returns, so the loop retries binding it
        // every 10 ms and fails only after 5 seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            // Opening and at once closing a plain socket on the port proves it is free.
            try (DatagramSocket again = new DatagramSocket(port, LOOPBACK)) {
                break;
            } catch (IOException e) {
                assertTrue("port still bound", System.currentTimeMillis() < deadline);
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void tcpSocketSendsReceivesAndCloses() throws Exception {
        Configuration config = config();
        Recorder recorder = new Recorder(config);
        // A plain listening socket on an ephemeral loopback port plays the peer.
        try (java.net.ServerSocket listening = new java.net.ServerSocket(0, 5, LOOPBACK)) {
            InetSocketAddress address = (InetSocketAddress) listening.getLocalSocketAddress();
            TcpSocket<String> socket = config.getSocketFactory().createTcpSocket(address, recorder);
            try (Socket peer = listening.accept()) {
                peer.setSoTimeout(5000);
                // accept yields the peer side of this connection, so each end's remote address
                // must equal the other end's local one.
                assertEquals(peer.getRemoteSocketAddress(), socket.getLocalSocketAddress());
                assertEquals(address, socket.getRemoteSocketAddress());
                // Three sends queued back to back must complete in order, each dataSent carrying
                // its own text as context.
                for (String text : new String[] {"one", "two", "three"}) {
                    socket.send(buffer(config, text), text);
                }
                for (String text : new String[] {"one", "two", "three"}) {
                    Event sent = recorder.next("dataSent");
                    assertNull(sent.m_exception);
                    assertEquals(text, sent.m_context);
                }
                byte[] expected = "onetwothree".getBytes("UTF-8");
                byte[] got = new byte[expected.length];
                // read may return fewer bytes than asked, so the loop gathers exactly the 11 bytes
                // of onetwothree.
                for (int n = 0; n < got.length; ) {
                    n += peer.getInputStream().read(got, n, got.length - n);
                }
                assertArrayEquals(expected, got);

                // The four bytes written by the peer are expected as a single dataReceived.
                peer.getOutputStream().write("pong".getBytes("UTF-8"));
                assertEquals("pong", recorder.next("dataReceived").m_text);

                // The peer's end of stream.
                peer.shutdownOutput();
                // Half-closing the peer's output ends the stream, which the socket reports as
                // closed with no exception.
                Event closed = recorder.next("closed");
                assertSame(socket, closed.m_socket);
                assertNull(closed.m_exception);
            }

            // Nobody listens on a port just freed.
            int freed;
            // Binding and closing a server socket yields a port that was just free and now has no
            // listener.
            try (java.net.ServerSocket gone = new java.net.ServerSocket(0, 1, LOOPBACK)) {
                freed = gone.getLocalPort();
            }
            try {
                // The connection is refused, and createTcpSocket throws IOException instead of
                // reporting through the listener.
                config.getSocketFactory().createTcpSocket(new InetSocketAddress(LOOPBACK, freed), recorder);
                fail("connected to nobody");
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void closeLetsQueuedBytesOutThenEndsTheStream() throws Exception {
        Configuration config = config();
        Recorder recorder = new Recorder(config);
        try (java.net.ServerSocket listening = new java.net.ServerSocket(0, 5, LOOPBACK)) {
            TcpSocket<String> socket = config.getSocketFactory()
                .createTcpSocket((InetSocketAddress) listening.getLocalSocketAddress(), recorder);
            try (Socket peer = listening.accept()) {
                // Reading 12 MiB may take a while, hence the longer timeout.
                peer.setSoTimeout(10000);
                // More than the socket buffers hold while the peer does not read, so the
                // buffers are still queued when close() runs.
                int size = 4 << 20;
                // Three buffers of 4 MiB, filled with a, b and c in turn, so the last byte read
                // shows they arrived in order.
                for (int i = 0; i < 3; ++i) {
                    PooledByteBuffer buffer = config.getByteBufferPool().getPooledBuffer(size);
                    for (int j = 0; j < size; ++j) {
                        buffer.put((byte) ('a' + i));
                    }
                    // flip sets the limit to the bytes written and the position to 0 before the
                    // buffer is sent.
                    socket.send(buffer.flip(), "big");
                }
                // readAll below sees end of stream only after every queued byte, so close must not
                // drop the queue.
                socket.close();
                // A send while the close waits for the queue fails alone.
                socket.send(buffer(config, "closing"), "closing");
                // This failure is reported before any big send completes, since the peer has not
                // read anything yet.
                Event closing = recorder.next("dataSent");
                assertEquals("closing", closing.m_context);
                assertNotNull(closing.m_exception);
                // readAll returning proves the stream ended after the last queued byte: 3 * 4 MiB
                // = 12,582,912 bytes.
                byte[] all = readAll(peer.getInputStream());
                assertEquals(3 * size, all.length);
                assertEquals('c', all[all.length - 1]);
                // Only now do the three big sends report success.
                for (int i = 0; i < 3; ++i) {
                    assertNull(recorder.next("dataSent").m_exception);
                }

                // A send after close comes back failed.
                socket.send(buffer(config, "late"), "late");
                // Its context is checked to tie the failure to this send and not to an earlier
                // one.
                Event late = recorder.next("dataSent");
                assertEquals("late", late.m_context);
                assertNotNull(late.m_exception);
            }
        }
    }

    @Test
    public void secondSendPastTheQueueLimitFails() throws Exception {
        // Sets max.outbound.pending.messages to 1, so a second send still waiting finds the queue
        // full.
        Configuration config = config("max.outbound.pending.messages", "1");
        Recorder recorder = new Recorder(config);
        // Made from dataReceived on the selector thread, before write permission came.
        recorder.m_replies = new PooledByteBuffer[] {buffer(config, "a"), buffer(config, "b")};
        try (java.net.ServerSocket listening = new java.net.ServerSocket(0, 5, LOOPBACK)) {
            // The socket is not kept; its events reach the test only through the recorder.
            config.getSocketFactory()
                .createTcpSocket((InetSocketAddress) listening.getLocalSocketAddress(), recorder);
            try (Socket peer = listening.accept()) {
                // One byte from the peer triggers dataReceived, whose callback sends a and then b
                // while a is still waiting to be written.
                peer.getOutputStream().write('x');
                recorder.next("dataReceived");
                // The first dataSent is the failure of the second reply, context 1 with message
                // Queue is full, reported before reply 0 completes.
                Event full = recorder.next("dataSent");
                assertEquals("1", full.m_context);
                assertEquals("Queue is full", full.m_exception.getMessage());
            }
        }
    }
}
