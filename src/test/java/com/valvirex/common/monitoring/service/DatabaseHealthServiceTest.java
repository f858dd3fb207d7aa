/*
 * Builds a MyBatis session from mybatis-config.xml and layers DatabaseHealthService over
 * VersionControlHealthService over BasicHealthService. It checks the health JSON before and after
 * the database is shut down.
 */
package com.valvirex.common.monitoring.service;

import static org.junit.Assert.assertTrue;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.junit.Test;

/**
 * The decorated health check over an H2 database with the checkStatus mapper registered.
 */
public class DatabaseHealthServiceTest {

    @Test
    public void reportsDatabaseAndBuildNumber() throws Exception {
        SqlSession session = new SqlSessionFactoryBuilder()
                .build(Resources.getResourceAsStream("mybatis-config.xml")).openSession();
        HealthService healthService = new DatabaseHealthService(
                new VersionControlHealthService(new BasicHealthService()), session);

        String json = healthService.health().toJSON();
        assertTrue(json, json.contains("\"databaseAlive\":true"));
        // The version-control layer adds buildNumber to the database layer's report.
        assertTrue(json, json.contains("\"buildNumber\":\"4711\""));

        // H2's SHUTDOWN closes the database behind the session, so the same chain then reports
        // databaseAlive false.
        session.getConnection().createStatement().execute("SHUTDOWN");
        json = healthService.health().toJSON();
        assertTrue(json, json.contains("\"databaseAlive\":false"));
    }
}
