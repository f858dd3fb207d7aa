package com.valvirex.common.monitoring.service;

import com.valvirex.common.monitoring.dto.HealthCheckDTO;

import org.apache.ibatis.session.SqlSession;

/**
 * {@link HealthService} implementation that reports whether the database answers a status query.
 */
public class DatabaseHealthService extends BasicHealthService {

    private SqlSession sqlSession;

    /**
     * Constructor.
     * 
     * @param healthService the health service to reuse features of using the decorator pattern.
     * @param sqlSessionTemplate the SQL session to check the status of the database with. 
     */
    public DatabaseHealthService(HealthService healthService,
                                 SqlSession sqlSessionTemplate) {
        super(healthService);
        this.sqlSession = sqlSessionTemplate;
    }

    /**
     * See {@link HealthService#health}.
     */
    @Override
    public HealthCheckDTO health() {
        // The wrapped service builds the DTO first and this decorator only adds the database flag,
        // so healthService must not be null here.
        HealthCheckDTO healthCheck = healthService.health();

        healthCheck.setDatabaseAlive(isDatabaseAlive());

        return healthCheck;
    }

    /**
     * Calls the SQL statement of the mapper to find out if it's connected
     * to the database.
     * 
     * @return the query result, or false on any error.
     */
    private boolean isDatabaseAlive() {
        try {
            // A null query result fails when unboxed, and like any query error it ends up as
            // false.
            return sqlSession.<Boolean>selectOne("checkStatus");
        } catch (Exception ignored) { // NOSONAR
        }

        return false;
    }
}
