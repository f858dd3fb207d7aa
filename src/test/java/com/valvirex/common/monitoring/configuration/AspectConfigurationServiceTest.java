/*
 * Checks AspectConfigurationService lookups from the aspectConfigLookupMapping property, both as
 * loaded from the test configuration and as fed directly as Properties. It also checks what
 * MonitorFrameworkConfiguration does when its file cannot be found, and that the library's timer
 * threads are daemons.
 */
package com.valvirex.common.monitoring.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valvirex.common.monitoring.aspects.ServiceMethodMonitorAspectHelper;

import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.Test;

/**
 * The monitoring configuration, and aspect configuration looked up from its aspectConfigLookupMapping.
 */
public class AspectConfigurationServiceTest {

    @Test
    public void answersFromTheLookupMapping() throws Exception {
        AspectConfigurationService service = AspectConfigurationService.getInstance();

        // A key missing from the mapping returns the sentinel message rather than null, and a
        // blank key is rejected.
        assertEquals("orders", service.getAspectConfigGivenKey("OrderService"));
        assertEquals(AspectConfigurationService.NO_ASPECT_CONFIG_FOR_KEY_MSG,
                service.getAspectConfigGivenKey("StockService"));
        assertThrows(IllegalArgumentException.class, () -> service.getAspectConfigGivenKey(" "));
    }

    @Test
    public void aMissingMappingOrValueMapsNothing() throws Exception {
        // A fresh instance rather than the singleton, so feeding it properties leaves the shared
        // lookup that other tests use unchanged.
        AspectConfigurationService service = new AspectConfigurationService();
        Properties properties = new Properties();
        service.processConfigurationEvent(properties);
        assertEquals(AspectConfigurationService.NO_ASPECT_CONFIG_FOR_KEY_MSG,
                service.getAspectConfigGivenKey("OrderService"));

        // Entries are comma-separated key=value pairs. An entry without = (PricingService) or with
        // an empty value (StockService=) maps nothing, while the valid entry in the same list
        // still loads.
        properties.setProperty(AspectConfigurationService.ASPECT_CONFIG_LOOKUP_MAPPING_PROPERTY_NAME,
                "PricingService,StockService=,OrderService=orders");
        service.processConfigurationEvent(properties);
        assertEquals("orders", service.getAspectConfigGivenKey("OrderService"));
        assertEquals(AspectConfigurationService.NO_ASPECT_CONFIG_FOR_KEY_MSG,
                service.getAspectConfigGivenKey("PricingService"));
        assertEquals(AspectConfigurationService.NO_ASPECT_CONFIG_FOR_KEY_MSG,
                service.getAspectConfigGivenKey("StockService"));
    }

    @Test
    public void aMissingFileKeepsTheLoadedConfiguration() {
        MonitorFrameworkConfiguration configuration = MonitorFrameworkConfiguration.getInstance();
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // With no URLs and no parent, this loader finds no resources, so the properties file is
        // missing.
        thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
        try {
            assertThrows(FileNotFoundException.class, configuration::reloadConfiguration);
        } finally {
            thread.setContextClassLoader(loader);
        }
        // The failed reload leaves the values loaded earlier in place.
        assertEquals("testplugin", configuration.getPropertyValue("collectd.plugin.name"));
    }

    @Test
    public void theLibrarysTimersLetTheApplicationEnd() {
        MonitorFrameworkConfiguration.getInstance();
        ServiceMethodMonitorAspectHelper.getInstance();
        // Both singletons have been created, so their timers exist; threads are matched by class
        // name because java.util.TimerThread is not public.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("java.util.TimerThread")) {
                assertTrue(thread.getName(), thread.isDaemon());
            }
        }
    }
}
