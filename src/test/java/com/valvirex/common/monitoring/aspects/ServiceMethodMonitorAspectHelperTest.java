/*
 * Calls ServiceMethodMonitorAspectHelper directly, without advice. sendStatsFromClient reads a
 * JSON event queue from a request and records each event in the shared registry. sendStatistics
 * records a service exception under its error code and then rethrows it.
 */
package com.valvirex.common.monitoring.aspects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.valvirex.common.monitoring.exception.ClientException;
import com.valvirex.common.monitoring.exception.MonitoringServiceExceptionInterface;
import com.valvirex.common.monitoring.registry.ServiceMethodStatisticsRegistry;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * Client statistics from a request's serialized event queue.
 */
public class ServiceMethodMonitorAspectHelperTest {

    @Test
    public void sendStatsFromClientRecordsEachEvent() throws Exception {
        // The first event has store 12 and terminal 3, so its method key becomes S12T3-scan; the
        // second has neither, so it stays pay. The elapsed times are 1250 - 1000 = 250 and 2100 -
        // 2000 = 100.
        String queue = "[{\"serviceName\":\"CheckoutClient\",\"eventName\":\"scan\",\"storeId\":\"12\","
                + "\"terminalId\":\"3\",\"startTime\":1000,\"endTime\":1250},"
                + "{\"serviceName\":\"CheckoutClient\",\"eventName\":\"pay\",\"exception\":\"card declined\","
                + "\"startTime\":2000,\"endTime\":2100}]";
        // The proxy answers every request method by its first argument: the name
        // serializedEventQueue yields the queue string, and any other name yields null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> "serializedEventQueue".equals(args[0]) ? queue : null);

        ServiceMethodMonitorAspectHelper.getInstance().sendStatsFromClient(request);

        ServiceMethodStatisticsRegistry registry = ServiceMethodStatisticsRegistry.getInstance();
        assertEquals(1, registry.getServiceMethodTotalCount("CheckoutClient", "S12T3-scan"));
        assertEquals(250, registry.getServiceMethodTotalTime("CheckoutClient", "S12T3-scan"));
        assertEquals(1, registry.getServiceMethodTotalCount("CheckoutClient", "pay"));
        assertEquals(100, registry.getServiceMethodTotalTime("CheckoutClient", "pay"));
        // An event that carries an exception text is counted under ClientException's class name,
        // not under the text card declined.
        assertEquals(1, registry.getServiceMethodExceptionCount("CheckoutClient", "pay",
                ClientException.class.getName()));
    }

    @Test
    public void serviceExceptionIsCountedUnderItsErrorCodeAndRethrown() {
        // Because it implements MonitoringServiceExceptionInterface, the helper keys this
        // exception by getErrorCode (STOCK-7) rather than by its class name.
        class StockException extends Exception implements MonitoringServiceExceptionInterface {
            public String getErrorCode() {
                return "STOCK-7";
            }

            public String getMessage(String locale) {
                return "out of stock";
            }
        }

        // The final argument 5 is the elapsed time that is recorded; the exception itself comes
        // back out of sendStatistics.
        assertThrows(StockException.class, () -> ServiceMethodMonitorAspectHelper.getInstance()
                .sendStatistics("StockService", "reserve", new StockException(), 5));
        assertEquals(1, ServiceMethodStatisticsRegistry.getInstance().getServiceMethodExceptionCount("StockService",
                "reserve", "STOCK-7"));
    }
}
