package com.valvirex.common.monitoring.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

/**
 * General infrastructure utility methods for networking, e.g.
 * sending data packets to UDP channels.
 * 
 *
 */
public class NetworkUtil {

    private static Logger logger = Logger.getLogger(NetworkUtil.class);
    
    protected static Logger getLogger() {
        return logger;
    }

    /**
     * Sends a datagram of data to a UDP channel
     * @param dataStr the data to send 
     * @param hostOrIp the host or IP address to send the packet to
     * @param port the port that UDP is listening on
     * @throws IOException
     */
    public static void sendToDatagramChannel(String dataStr, String hostOrIp, int port) throws IOException {
        // Checked before the packet is built, because getBytes cannot run on null.
        if (dataStr == null) {
            throw new IllegalArgumentException("The data cannot be null");
        }
        
        DatagramPacket packet = null;
        DatagramSocket socket = null;
        
        // The packet holds the platform default charset bytes, so the length is counted in bytes,
        // not characters. InetSocketAddress rejects a port outside 0 to 65535 with
        // IllegalArgumentException.
        try {
            // Create the packet
            packet = new DatagramPacket(
                        dataStr.getBytes(), 
                        dataStr.getBytes().length,
                        new InetSocketAddress(hostOrIp, port)
                    );
            
            // Create the socket
            socket = new DatagramSocket();
            
            // Send the packet
            socket.send(packet);
            
            // The guard stops the log message from being built when debug is off.
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(
                        new StringBuilder("Sent packet: ")
                        .append(new String(packet.getData()))
                        .append("; packet.getLength()=")
                        .append(packet.getLength())
                        .append(" to address ")
                        .append(packet.getSocketAddress())
                        .toString()
                    );
            }
        } finally {
            // Each call opens its own socket and closes it here, even when send throws. The
            // exception still reaches the caller.
            if (socket != null) {
                socket.close();
            }
        }
    }
    
    /**
     * Main program for testing
     * @param args no args supported
     * @throws Exception when things go wrong
     */
    public static void main(String[] args) throws Exception {
        String dataStr = "PUTVAL \"s2c/sampletest/gauge\" 12344323:1";
        
        // Test datagram to listener
        for (int i = 0; i < 5; i++) {
            // Port 9999 is the one UDPEchoServer binds to.
            sendToDatagramChannel(dataStr, "localhost", 9999);
        }
    }
}
