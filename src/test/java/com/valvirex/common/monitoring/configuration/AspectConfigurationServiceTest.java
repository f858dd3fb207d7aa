package com.valvirex.common.monitoring.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * Job 6: aspect configuration looked up from the aspectConfigLookupMapping of the test configuration.
 */
public class AspectConfigurationServiceTest {

    @Test
    public void answersFromTheLookupMapping() throws Exception {
        AspectConfigurationService service = AspectConfigurationService.getInstance();

        assertEquals("orders", service.getAspectConfigGivenKey("OrderService"));
        assertEquals(AspectConfigurationService.NO_ASPECT_CONFIG_FOR_KEY_MSG,
                service.getAspectConfigGivenKey("StockService"));
        assertThrows(IllegalArgumentException.class, () -> service.getAspectConfigGivenKey(" "));
    }
}
