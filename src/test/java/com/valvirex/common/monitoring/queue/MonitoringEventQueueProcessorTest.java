/*
 * Uses the shared processor singleton to check that a listener throwing on every event does not
 * stop its consumer threads, and that adding to a full bounded queue drops events without
 * throwing.
 */
package com.valvirex.common.monitoring.queue;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The monitoring event queue that hands events to its listeners.
 */
public class MonitoringEventQueueProcessorTest {

    @Test
    public void aFailingListenerEndsNoConsumerAndAFullQueueDropsABatch() throws Exception {
        MonitoringEventQueueProcessor processor = MonitoringEventQueueProcessor.getInstance();
        String failing = "failing";
        // Twice the pool size of failing events: the latch can reach zero only if consumers keep
        // taking events after a listener has thrown for them.
        CountDownLatch processed = new CountDownLatch(2 * MonitoringEventQueueProcessor.DEFAULT_THREAD_POOL_SIZE);
        processor.registerMonitorEventListener(event -> {
            // Only events marked failing are acted on, so other events in the shared queue pass
            // through untouched.
            if (failing.equals(event.getEventRecord())) {
                processed.countDown();
                throw new IllegalStateException(failing);
            }
        });
        for (long i = processed.getCount(); i > 0; i--) {
            MonitoringEvent event = new MonitoringEvent();
            event.setEventRecord(failing);
            processor.addToQueue(event);
        }
        assertTrue(processed.await(5, TimeUnit.SECONDS));

        BlockingQueue<MonitoringEvent> queue = processor.getMonitoringEventQueue();
        // A capacity-2 queue: one event and then a batch of two make three events for two slots.
        // The original queue and size are restored in finally.
        processor.setMonitoringEventQueue(new ArrayBlockingQueue<MonitoringEvent>(2));
        processor.setEventQueueSize(2);
        try {
            processor.addToQueue(new MonitoringEvent());
            // the event that does not fit is dropped, not thrown for
            processor.addToQueue(Arrays.asList(new MonitoringEvent(), new MonitoringEvent()));
        } finally {
            processor.setMonitoringEventQueue(queue);
            processor.setEventQueueSize(MonitoringEventQueueProcessor.DEFAULT_EVENT_QUEUE_SIZE);
        }
    }
}
