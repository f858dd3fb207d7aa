package com.valvirex.common.monitoring.aspects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valvirex.common.monitoring.exception.ClientException;
import com.valvirex.common.monitoring.registry.ServiceMethodStatisticsRegistry;

import org.junit.Test;

/**
 * Job 1: the methods of MonitoredService are advised through META-INF/aop.xml under the weaver agent.
 */
public class AbstractServiceMethodMonitorTest {

    public static class MonitoredService {

        public String quote(String item) throws Exception {
            Thread.sleep(20);
            if (item.isEmpty()) {
                throw new IllegalArgumentException("no item");
            }
            if (item.equals("offline")) {
                throw new ClientException("client offline");
            }
            return "price of " + item;
        }
    }

    @Test
    public void advisedCallsAreCountedTimedAndRethrown() throws Exception {
        MonitoredService service = new MonitoredService();
        String name = MonitoredService.class.getName();
        String method = "AbstractServiceMethodMonitorTest.MonitoredService.quote(..)";
        ServiceMethodStatisticsRegistry registry = ServiceMethodStatisticsRegistry.getInstance();

        assertEquals("price of tea", service.quote("tea"));
        assertEquals(1, registry.getServiceMethodTotalCount(name, method));
        assertTrue(registry.getServiceMethodTotalTime(name, method) >= 20);

        assertThrows(IllegalArgumentException.class, () -> service.quote(""));
        assertEquals(1, registry.getServiceMethodExceptionCount(name, method, IllegalArgumentException.class.getName()));

        assertNull(service.quote("offline"));
        assertEquals(1, registry.getServiceMethodExceptionCount(name, method, ClientException.class.getName()));
        assertEquals(3, registry.getServiceMethodTotalCount(name, method));
    }
}
