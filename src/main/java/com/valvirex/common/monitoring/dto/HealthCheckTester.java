/*
 * Runnable demonstration that fills a HealthCheckDTO with sample flags and simulated call
 * statistics, then prints the DTO as JSON along with an exception ratio for one service method.
 */
package com.valvirex.common.monitoring.dto;

import com.valvirex.common.monitoring.registry.ServiceMethodStatisticsRegistry;

public class HealthCheckTester
{
    public static void main( String[] args ) throws Exception
    {
        HealthCheckDTO healthCheckDTO = new HealthCheckDTO();

        healthCheckDTO.setDatabaseAlive( Boolean.TRUE );
        healthCheckDTO.setAuthenticationAlive( Boolean.TRUE );

        ServiceMethodStatisticsRegistry serviceMethodStatisticsRegistry = ServiceMethodStatisticsRegistry.getInstance();
        healthCheckDTO.setServiceMethodStatisticsRegistry( serviceMethodStatisticsRegistry );

        // Simulate activity
        long startTime = 0;
        long endTime = 0;
        long invocationTime = 0;
        // Records 100 calls of the same method, each timed around a 15 ms sleep, so the
        // accumulated time comes to roughly 1500 ms or more.
        for (int i = 0; i < 100; i++)
        {
            startTime = System.currentTimeMillis();
            serviceMethodStatisticsRegistry.incrementServiceMethodTotalCount( "PricingService", "someLookup" );
            Thread.sleep( 15 );
            endTime = System.currentTimeMillis();
            invocationTime = endTime - startTime;
            serviceMethodStatisticsRegistry.incrementServiceMethodTotalTime( "PricingService",
                    "someLookup", invocationTime );
        }

        // Ten exceptions against those 100 calls give the registry fixed counts for the ratio
        // printed below.
        for (int i = 0; i < 10; i++)
        {
            serviceMethodStatisticsRegistry.incrementServiceMethodExceptionCount( "PricingService",
                    "someLookup", "someException" );
        }

        // Serialization goes through Jackson, so the JSON includes every bean property the DTO
        // exposes, the registry among them.
        System.out.println( new StringBuilder().append( "healthCheckDTO: " ).append( healthCheckDTO.toJSON() )
                .toString() );
        System.out.println( new StringBuilder().append( "Exception Ratio: " ).append(
                serviceMethodStatisticsRegistry.exceptionRatio( "PricingService",
                        "someLookup", "someException" ) ).toString() );
    }
}
