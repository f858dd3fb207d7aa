/*
 * Runs HealthCheckTester.main with System.out captured in a buffer, and checks the printed health
 * check JSON, a PricingService count of 100 for someLookup and an exception ratio of 0.1.
 */
package com.valvirex.common.monitoring.dto;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The HealthCheckTester program.
 */
public class HealthCheckTesterTest {

    @Test
    public void printsHealthCheckAndExceptionRatio() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            HealthCheckTester.main(new String[0]);
        } finally {
            // Restored in finally, so output goes back to the console even if main throws.
            System.setOut(out);
        }

        String output = printed.toString();
        assertTrue(output, output.contains("healthCheckDTO: {\"databaseAlive\":true"));
        assertTrue(output, output.contains("\"PricingService\":{\"serviceMethodTotalCountMap\":{\"someLookup\":100}"));
        assertTrue(output, output.contains("Exception Ratio: 0.1\n"));
    }
}
