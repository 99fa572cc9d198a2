/*
 * Runs a UDP echo server on the loopback address. main builds a configuration with quiet logging,
 * takes its socket factory and binds a server socket with an instance of this class as the
 * listener. Each datagram reaches dataReceived on the selector thread, where it is printed and
 * handed straight back to send. dataSent then reports any failure and recycles the buffer, so a
 * received buffer is released only after its echo.
 */
import com.ibm.protocol.tcpip.ServerSocket;
import com.ibm.protocol.tcpip.SocketFactory;
import com.ibm.protocol.tcpip.UdpServerSocket;
import com.ibm.protocol.tcpip.UdpServerSocketListener;
import com.ibm.protocol.tcpip.UdpSocket;
import com.ibm.protocol.util.config.Configuration;
import com.ibm.protocol.util.config.PooledByteBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Properties;

/**
 * UDP echo server: java -cp target/classes example/UdpEcho.java PORT (0: any free port).
 */
public class UdpEcho implements UdpServerSocketListener<Object> {
    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("log.level", "WARNING");
        Configuration config = new Configuration(properties, null);
        SocketFactory factory = config.getSocketFactory();
        // With no argument args[0] throws and nothing is bound; a port of 0 lets the system pick
        // one, which started then prints.
        int port = Integer.parseInt(args[0]);
        factory.createUdpServerSocket(new InetSocketAddress("127.0.0.1", port), new UdpEcho());
        // The selector thread is a daemon: keep the program running until stopped.
        Thread.currentThread().join();
    }

    @Override
    public void started(ServerSocket socket, IOException e) {
        System.out.println(e == null ? "Echoing on " + socket.getSocketAddress() : "Failed: " + e);
    }

    @Override
    public void dataReceived(UdpSocket<Object> socket, PooledByteBuffer buffer) {
        System.out.println("From " + socket.getRemoteSocketAddress() + ": " + buffer);
        // The received buffer is flipped for reading, which is also the state send expects, so the
        // whole datagram goes back unchanged to the address it came from.
        socket.send(buffer, null);
    }

    @Override
    public void dataSent(UdpSocket<Object> socket, PooledByteBuffer buffer, IOException e, Object context) {
        if (e != null) {
            System.out.println("Echo to " + socket.getRemoteSocketAddress() + " failed: " + e);
        }
        // Recycled whether or not the send failed, as the echo is never retried.
        buffer.recycle();
    }

    /**
     * Sends made while blocked come back as failures through dataSent, so nothing more is needed
     * here.
     */
    @Override
    public void sendBlocked(UdpServerSocket<Object> socket) {
    }

    @Override
    public void sendUnblocked(UdpServerSocket<Object> socket) {
    }
}
