/*
 * Listens on the loopback port that the test configuration gives collectd. It checks that
 * event-based statistics, a directly sent record list and one run of the sampling task each arrive
 * as collectd binary packets carrying count, timer and exception records. receive decodes the
 * string and value parts of each packet and skips packets for other plugin instances, because
 * every test shares this one port.
 */
package com.valvirex.common.monitoring.collectd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.valvirex.common.monitoring.aspects.ServiceMethodMonitorAspectHelper;
import com.valvirex.common.monitoring.registry.ServiceMethodStatisticsRegistry;
import com.valvirex.common.monitoring.task.MonitoringEventCollectionTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.collectd.api.DataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Records reach collectd.port (25827 in the test configuration) as collectd network packets.
 */
public class CollectdClientTest {

    private DatagramSocket socket;

    @Before
    public void listen() throws Exception {
        // Binding fails if the port is already taken. The 5-second timeout makes receive throw
        // instead of blocking forever when nothing arrives.
        socket = new DatagramSocket(25827, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(5000);
    }

    @After
    public void close() {
        socket.close();
    }

    @Test
    public void eventBasedSendsThroughTheQueueAndDirectly() throws Exception {
        ServiceMethodMonitorAspectHelper helper = ServiceMethodMonitorAspectHelper.getInstance();
        // In event-based mode this rethrows and the records are sent off the caller's thread, so
        // the receives below wait on the socket for them.
        assertThrows(IllegalStateException.class, () -> helper.sendStatistics("EventService", "Event.lookup(..)",
                new IllegalStateException("boom"), 42));
        // The plugin instance is the method key without (..): Event.lookup(..) becomes
        // Event.lookup, and the time 42 becomes the gauge 42.0.
        assertEquals("testplugin/Event.lookup/counter/count=1", receive("Event.lookup"));
        assertEquals("testplugin/Event.lookup/gauge/timer=42.0", receive("Event.lookup"));
        assertEquals("testplugin/Event.lookup-java.lang.IllegalStateException/counter/exception=1",
                receive("Event.lookup"));

        // Sends a list built directly with time 7, bypassing the annotated call path.
        CollectdClient.getInstance().sendGaugeMetrics(
                helper.createCollectdRecordList(7, "com.example.VeryLongNamedFailureException", "m",
                        "testplugin", "Direct.call"), false);
        assertEquals("testplugin/Direct.call/counter/count=1", receive("Direct.call"));
        assertEquals("testplugin/Direct.call/gauge/timer=7.0", receive("Direct.call"));
        // Here the exception part is shortened to VeryLongNamedFailureEx, while
        // java.lang.IllegalStateException above keeps its full name.
        assertEquals("testplugin/Direct.call-VeryLongNamedFailureEx/counter/exception=1", receive("Direct.call"));
    }

    @Test
    public void samplingTaskSendsTheRegistry() throws Exception {
        ServiceMethodStatisticsRegistry registry = ServiceMethodStatisticsRegistry.getInstance();
        // Two calls taking 10 and 20 give a count of 2 and an average of 15.0, and the one with
        // error code E42 gives exception count 1.
        registry.populateBasicServiceMethodStats("SampledService", "Sampled.run()", 10L, null, null);
        registry.populateBasicServiceMethodStats("SampledService", "Sampled.run()", 20L, "E42", "failed");

        // Runs the task once on this thread instead of waiting for its timer.
        MonitoringEventCollectionTask.getInstance().run();
        assertEquals("testplugin/Sampled.run/counter/count=2", receive("Sampled.run"));
        assertEquals("testplugin/Sampled.run/gauge/timer=15.0", receive("Sampled.run"));
        assertEquals("testplugin/Sampled.run-E42/counter/exception=1", receive("Sampled.run"));
    }

    @Test
    public void recordsRefuseEmptyNamesAndTruncateLongOnes() {
        CollectdClient client = CollectdClient.getInstance();
        assertThrows(IllegalArgumentException.class, () -> client.createCollectdRecord("", "m", "gauge", "timer", 1));

        // 70 characters exceed the limit, so the record keeps only the first FIELD_MAX_NAME_LEN of
        // them.
        String longName = "x".repeat(70);
        CollectdRecord record = client.createCollectdRecord("testplugin", longName, "gauge", "timer", 1);
        assertEquals("x".repeat(CollectdClient.FIELD_MAX_NAME_LEN), record.getPluginInstanceName());
    }

    /**
     * Receives the next packet whose plugin instance starts with the prefix, read back as
     * plugin/pluginInstance/type/typeInstance=value.
     */
    private String receive(String pluginInstancePrefix) throws Exception {
        while (true) {
            // A datagram longer than 1452 bytes would have its excess discarded by receive.
            DatagramPacket packet = new DatagramPacket(new byte[1452], 1452);
            socket.receive(packet);
            ByteBuffer in = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
            // Indexed by part type: 2 to 5 hold plugin, plugin instance, type and type instance;
            // the host and time parts are skipped.
            String[] parts = new String[6];
            String value = null;
            while (in.hasRemaining()) {
                // Every part starts with a 2-byte type and a 2-byte length that includes this
                // header, so position(start + length) below reaches the next part whatever was
                // read.
                int start = in.position();
                int partType = in.getShort();
                int length = in.getShort();
                if (partType >= 2 && partType <= 5) {
                    // Skips the 4-byte header and drops the trailing NUL: the string gauge has
                    // length 4 + 5 + 1 = 10, and 10 - 5 = 5 bytes are read.
                    parts[partType] = new String(packet.getData(), start + 4, length - 5, StandardCharsets.UTF_8);
                } else if (partType == 6) {
                    // Each values part is expected to hold exactly one value.
                    assertEquals(1, in.getShort());
                    byte dataSourceType = in.get();
                    // Gauges are little-endian doubles and counters are big-endian longs. order()
                    // changes the buffer itself, so it is set back to big-endian for the next part
                    // headers.
                    value = dataSourceType == DataSource.TYPE_GAUGE ? String.valueOf(in.order(ByteOrder.LITTLE_ENDIAN).getDouble())
                            : String.valueOf(in.getLong());
                    in.order(ByteOrder.BIG_ENDIAN);
                }
                in.position(start + length);
            }
            // Packets for other plugin instances are dropped and the loop reads again; if nothing
            // matches before the timeout, socket.receive throws.
            if (parts[3].startsWith(pluginInstancePrefix)) {
                return parts[2] + "/" + parts[3] + "/" + parts[4] + "/" + parts[5] + "=" + value;
            }
        }
    }
}
