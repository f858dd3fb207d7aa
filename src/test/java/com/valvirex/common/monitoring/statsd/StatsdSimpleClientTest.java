/*
 * Runs StatsdSimpleClient.main on a daemon thread with statsd.host set to loopback. It checks that
 * a counter sample and then a timer sample reach port 8125 in the name:value|type line format.
 */
package com.valvirex.common.monitoring.statsd;

import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * StatsdSimpleClient sends its samples to the StatsD host that statsd.host names.
 */
public class StatsdSimpleClientTest {

    @Test
    public void sendsCounterAndTimerToTheNamedHost() throws Exception {
        // The socket is bound before the client starts, so its first datagram is not lost;
        // try-with-resources closes it.
        try (DatagramSocket socket = new DatagramSocket(8125, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(5000);
            System.setProperty("statsd.host", "127.0.0.1");
            Thread client = new Thread(() -> {
                try {
                    StatsdSimpleClient.main(new String[0]);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // A daemon thread, so a main that keeps running cannot keep the JVM alive.
            client.setDaemon(true);
            client.start();

            // Samples are read in arrival order, counter before timer, with values below 10 and
            // below 30 ms.
            assertSample(socket, "samplecounter", "c", 10);
            assertSample(socket, "sampletimer", "ms", 30);
        }
    }

    private static void assertSample(DatagramSocket socket, String name, String type, int bound) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        socket.receive(packet);
        String sample = new String(packet.getData(), 0, packet.getLength());
        // matches() needs the whole datagram to match: samplecounter:3|c passes with group 3, but
        // any extra suffix would fail.
        Matcher matcher = Pattern.compile(name + ":(\\d+)\\|" + type).matcher(sample);
        assertTrue(sample, matcher.matches() && Integer.parseInt(matcher.group(1)) < bound);
    }
}
