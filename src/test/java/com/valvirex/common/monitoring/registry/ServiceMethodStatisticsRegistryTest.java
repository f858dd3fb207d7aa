/*
 * Exercises the shared registry singleton, under a service name that only this class uses.
 */
package com.valvirex.common.monitoring.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of the statistics registry.
 */
public class ServiceMethodStatisticsRegistryTest {

    private ServiceMethodStatisticsRegistry registry = ServiceMethodStatisticsRegistry.getInstance();

    @Test
    public void averagesTimesAndRatesExceptions() throws Exception {
        // Four calls with times 10, 30, none and 20: the average is 60 / 4 = 15.0. Three calls
        // name E1 but the count comes out 2, giving a ratio of 2 / 4 = 0.5.
        registry.populateBasicServiceMethodStats("RegistryService", "quote", 10L, null, null);
        registry.populateBasicServiceMethodStats("RegistryService", "quote", 30L, "E1", "quote failed");
        registry.populateBasicServiceMethodStats("RegistryService", "quote", null, "E1", "quote failed");
        registry.populateBasicServiceMethodStats("RegistryService", "quote", 20L, "E1", null);

        assertEquals(4, registry.getServiceMethodTotalCount("RegistryService", "quote"));
        assertEquals(15.0, registry.averageServiceMethodTime("RegistryService", "quote"), 0.0);
        assertEquals(2, registry.getServiceMethodExceptionCount("RegistryService", "quote", "E1"));
        assertEquals(0.5, registry.exceptionRatio("RegistryService", "quote", "E1"), 0.0);
        assertTrue(registry.toJSON().contains("\"RegistryService\":{\"serviceMethodTotalCountMap\":{\"quote\":4}"));
    }

    @Test
    public void refusesEmptyNames() {
        // A blank service name, an empty method name and a null error code are each rejected.
        assertThrows(IllegalArgumentException.class,
                () -> registry.populateBasicServiceMethodStats(" ", "quote", 1L, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> registry.populateBasicServiceMethodStats("RegistryService", "", 1L, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> registry.incrementServiceMethodExceptionCount("RegistryService", "quote", null));
    }
}
