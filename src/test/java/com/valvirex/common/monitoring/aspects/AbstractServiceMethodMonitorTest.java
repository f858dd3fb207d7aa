/*
 * Checks that calls to MonitoredService.quote, advised under the weaver agent, are counted and
 * timed in the shared ServiceMethodStatisticsRegistry singleton, and are rethrown or swallowed
 * depending on the exception type. The second test points the configuration at a properties file
 * in a temporary folder by swapping the thread's context class loader, and it restores both the
 * loader and the configuration in finally.
 */
package com.valvirex.common.monitoring.aspects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valvirex.common.monitoring.configuration.MonitorFrameworkConfiguration;
import com.valvirex.common.monitoring.exception.ClientException;
import com.valvirex.common.monitoring.registry.ServiceMethodStatisticsRegistry;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The methods of MonitoredService are advised through META-INF/aop.xml under the weaver agent.
 */
public class AbstractServiceMethodMonitorTest {

    /**
     * Gives each test a fresh directory that is deleted afterwards; the second test writes its
     * properties file there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static class MonitoredService {

        public String quote(String item) throws Exception {
            // The 20 ms sleep sets the lower bound that the total-time assertion checks with >=
            // 20.
            Thread.sleep(20);
            if (item.isEmpty()) {
                throw new IllegalArgumentException("no item");
            }
            if (item.equals("offline")) {
                // This exception is not passed on: the advised call returns null instead, as the
                // third call in the first test shows.
                throw new ClientException("client offline");
            }
            return "price of " + item;
        }
    }

    @Test
    public void advisedCallsAreCountedTimedAndRethrown() throws Exception {
        MonitoredService service = new MonitoredService();
        String name = MonitoredService.class.getName();
        // The method key is the short signature with outer and nested class names and (..), while
        // the service key is the fully qualified class name.
        String method = "AbstractServiceMethodMonitorTest.MonitoredService.quote(..)";
        ServiceMethodStatisticsRegistry registry = ServiceMethodStatisticsRegistry.getInstance();

        assertEquals("price of tea", service.quote("tea"));
        assertEquals(1, registry.getServiceMethodTotalCount(name, method));
        assertTrue(registry.getServiceMethodTotalTime(name, method) >= 20);

        assertThrows(IllegalArgumentException.class, () -> service.quote(""));
        assertEquals(1, registry.getServiceMethodExceptionCount(name, method, IllegalArgumentException.class.getName()));

        // The ClientException is counted under its class name but does not reach the caller, and
        // the three calls together give a total count of 3.
        assertNull(service.quote("offline"));
        assertEquals(1, registry.getServiceMethodExceptionCount(name, method, ClientException.class.getName()));
        assertEquals(3, registry.getServiceMethodTotalCount(name, method));
    }

    @Test
    public void anotherGathererRethrowsAndEventBasedNeedsNoSamplingInterval() throws Exception {
        File directory = folder.getRoot();
        // Selects the STATSD gatherer and event-based mode, in a file named as the configuration's
        // resource file.
        Files.writeString(new File(directory, MonitorFrameworkConfiguration.RESOURCE_PROPERTIES_FILE_NAME).toPath(),
                "monitoring.metricsGatherer=STATSD\nmonitoring.eventBased=true\n");
        MonitorFrameworkConfiguration configuration = MonitorFrameworkConfiguration.getInstance();
        // Runs before the loader swap, so the helper's first initialization reads the test
        // configuration on the normal classpath.
        ServiceMethodMonitorAspectHelper.getInstance(); // and its collectd client, from the test configuration
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // A null parent means this loader sees only the temporary directory, so
        // reloadConfiguration finds only the file written above.
        thread.setContextClassLoader(new URLClassLoader(new URL[] { directory.toURI().toURL() }, null));
        try {
            configuration.reloadConfiguration();
            assertThrows(IllegalArgumentException.class, () -> new MonitoredService().quote(""));

            // Clearing the private static singleton field makes the next getInstance build a new
            // helper under the STATSD, event-based configuration; the test passes if that does not
            // throw.
            Field instance = ServiceMethodMonitorAspectHelper.class.getDeclaredField("serviceMethodMonitorAspectHelper");
            instance.setAccessible(true);
            instance.set(null, null);
            ServiceMethodMonitorAspectHelper.getInstance();
        } finally {
            // The loader is restored before reloading, so the configuration goes back to the test
            // resources for later tests.
            thread.setContextClassLoader(loader);
            configuration.reloadConfiguration();
        }
    }
}
