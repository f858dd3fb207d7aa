package com.valvirex.common.monitoring.service;

import com.valvirex.common.monitoring.dto.HealthCheckDTO;

/**
 * {@link HealthService} implementation that reports the most basic health measures. Other
 * health services reuse the behavior of this class using the Decorator pattern.
 */
public class BasicHealthService implements HealthService {

    /**
     * Next service in the decorator chain. It stays null with the no-arg constructor, so that
     * instance must be the end of the chain.
     */
    protected HealthService healthService;

    /**
     * Constructor.
     */
    public BasicHealthService() {
    }
    
    /**
     * Constructor.
     * 
     * @param healthService the health service to decorate
     */
    public BasicHealthService(HealthService healthService) {
        this.healthService = healthService;
    }

    /**
     * See {@link HealthService#health}.
     */
    public HealthCheckDTO health() {
        // Each call returns a new DTO, which the decorating services then fill in.
        HealthCheckDTO healthCheck = new HealthCheckDTO();

        return healthCheck;
    }
}
