/*
 * Runs a UDP echo loop on port 9999 that never ends: each datagram is received into a 1024-byte
 * buffer, printed as trimmed text with its sender, then sent back to that sender as a new packet.
 */
package com.valvirex.common.monitoring.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UDPEchoServer {

    public static void main(String[] args) throws Exception {
        byte[] buffer = new byte[1024];

        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        DatagramSocket socket = new DatagramSocket(9999);

        System.out.println("UDPEchoServer bound to port 9999");

        String dataStr = null;
        
        while (true) {
            // Clear data in string for next instance...
            dataStr = "";
            
            // Listen for packets with the full receive buffer...
            packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            
            buffer = packet.getData();
            // Only getLength() bytes belong to this datagram, since the shared buffer may keep
            // bytes from an earlier, longer one.
            dataStr = new String(buffer, 0, packet.getLength()).trim();
            
            System.out.println(new StringBuilder()
                    .append("Received data from client (")
                    .append(packet.getSocketAddress())
                    .append("): ").append(dataStr)
                    .toString());
            
            
            
            // The reply takes the sender's address from the packet just received.
            packet = new DatagramPacket(
                        dataStr.getBytes(), 
                        dataStr.getBytes().length, 
                        packet.getSocketAddress()
                    );
            socket.send(packet);
            packet.setData(dataStr.getBytes());
            
            System.out.println(new StringBuilder()
                    .append("Sent data to client (")
                    .append(packet.getSocketAddress())
                    .append("): ").append(dataStr)
                    .toString());
        }
    }
}
