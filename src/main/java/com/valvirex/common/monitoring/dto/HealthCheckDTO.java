package com.valvirex.common.monitoring.dto;

import com.valvirex.common.monitoring.registry.ServiceMethodStatisticsRegistry;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * toJSON turns this into JSON through its public getters, so each getter becomes a field in the
 * output, the registry included.
 */
public class HealthCheckDTO
{
    /**
     * This stays null until set, so the JSON can show an unknown state distinct from false.
     */
    private Boolean databaseAlive;

    private Boolean authenticationAlive;

    /**
     * By default this is the registry returned by getInstance. It is replaced only through the
     * setter.
     */
    private ServiceMethodStatisticsRegistry serviceMethodStatisticsRegistry = ServiceMethodStatisticsRegistry
            .getInstance();

    private String buildNumber;

    /**
	 * Indicates whether the database is reachable.
	 * 
	 */
    public Boolean isDatabaseAlive()
    {
        return databaseAlive;
    }

    /**
	 * Indicates whether the database is reachable.
	 * 
	 */
    public void setDatabaseAlive( Boolean databaseAlive )
    {
        this.databaseAlive = databaseAlive;
    }

    /**
	 * Indicates whether authentication is available.
	 * 
	 */
    public Boolean isAuthenticationAlive()
    {
        return authenticationAlive;
    }

    /**
	 * Indicates whether authentication is available.
	 * 
	 */
    public void setAuthenticationAlive( Boolean authenticationAlive )
    {
        this.authenticationAlive = authenticationAlive;
    }

    /**
	 * Retrieves the statistics for all methods offered by all services.
	 * 
	 */
    public ServiceMethodStatisticsRegistry getServiceMethodStatisticsRegistry()
    {
        return serviceMethodStatisticsRegistry;
    }

    /**
	 * Sets the statistics for all methods offered by all services.
	 * 
	 */
    public void setServiceMethodStatisticsRegistry( ServiceMethodStatisticsRegistry serviceMethodStatisticsRegistry )
    {
        this.serviceMethodStatisticsRegistry = serviceMethodStatisticsRegistry;
    }

    /**
	 * 
	 * @return buildNumber
	 */
    public String getBuildNumber()
    {
        return buildNumber;
    }

    /**
	 * 
	 * @param buildNumber
	 */
    public void setBuildNumber( String buildNumber )
    {
        this.buildNumber = buildNumber;
    }

    // Public Methods
    /**
	 * 
	 * @throws IOException
	 * @throws JsonMappingException
	 * @throws JsonGenerationException
	 */
    public String toJSON() throws JsonGenerationException, JsonMappingException, IOException
    {
        // A new mapper is created on every call. Jackson failures propagate as the declared
        // exceptions.
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString( this );
    }

    /*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
    @Override
    public String toString()
    {
        return new StringBuilder().append( "HealthCheckDTO [isDatabaseAlive()=" ).append( this.isDatabaseAlive() )
                .append( ", isAuthenticationAlive()=" ).append( this.isAuthenticationAlive() )
                .append( ", getServiceMethodStatisticsRegistry()=" )
                .append( this.getServiceMethodStatisticsRegistry() ).append( ", getBuildNumber()=" )
                .append( this.getBuildNumber() ).append( "]" ).toString();
    }
}
