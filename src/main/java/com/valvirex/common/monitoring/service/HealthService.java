package com.valvirex.common.monitoring.service;

import com.valvirex.common.monitoring.dto.HealthCheckDTO;

/**
 * Service that finds out the health of the system.
 */
public interface HealthService {

    /**
     * Gets the health of the system.
     * 
     * @return {@link HealthCheckDTO} of the system.
     */
    HealthCheckDTO health();
}
