/*
 * Starts UDPEchoServer.main on a daemon thread with System.out captured, and waits for its bind
 * message. It then sends one PUTVAL line through NetworkUtil to localhost 9999 and checks that the
 * printed received and sent lines carry that same text.
 */
package com.valvirex.common.monitoring.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * NetworkUtil sends PUTVAL lines to a running UDPEchoServer, which echoes them back.
 */
public class UDPEchoServerTest {

    @Test
    public void echoesWhatNetworkUtilSends() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Thread server = new Thread(() -> {
                try {
                    UDPEchoServer.main(new String[0]);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            server.setDaemon(true);
            server.start();
            // Sending only after the bind message keeps the datagram from arriving before the
            // server listens.
            awaitPrinted(printed, "UDPEchoServer bound to port 9999");

            NetworkUtil.sendToDatagramChannel("PUTVAL \"test/echo/gauge\" N:7", "localhost", 9999);
            awaitPrinted(printed, "Sent data to client");
        } finally {
            System.setOut(out);
        }
        String output = printed.toString();
        // (?s) lets .* span line breaks, and \(.*\) matches the client address printed in
        // parentheses.
        assertTrue(output, output.matches("(?s).*Received data from client \\(.*\\): PUTVAL \"test/echo/gauge\" N:7\n"
                + "Sent data to client \\(.*\\): PUTVAL \"test/echo/gauge\" N:7\n.*"));
    }

    private static void awaitPrinted(ByteArrayOutputStream printed, String text) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds, and returns quietly on timeout, leaving
        // the final assertion to fail.
        for (int i = 0; i < 100 && !printed.toString().contains(text); i++) {
            Thread.sleep(50);
        }
    }
}
