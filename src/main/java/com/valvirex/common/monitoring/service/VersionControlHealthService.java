package com.valvirex.common.monitoring.service;

import com.valvirex.common.monitoring.dto.HealthCheckDTO;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * {@link HealthService} implementation that keeps a version control revision in the health of the system.
 */
public class VersionControlHealthService extends BasicHealthService {

    /**
     * Classpath resource name, looked up again on every health call.
     */
    public static final String SVN_REVISION_FILE_NAME = "svn_revision";

    /**
     * Constructor.
     * 
     * @param healthService the health service to decorate
     */
    public VersionControlHealthService(HealthService healthService) {
        super(healthService);
    }

    /**
     * See {@link HealthService#health}.
     */
    @Override
    public HealthCheckDTO health() {
        HealthCheckDTO healthCheck = healthService.health();

        healthCheck.setBuildNumber(svnRevision());

        return healthCheck;
    }

    /**
     * Gets the version control revision the application is running.
     * 
     * @return the svnRevision, or null if it can't be read
     */
    private String svnRevision() {
        // If the resource is missing, getResource returns null. That exception, like any read
        // error, leaves the build number null. When the read works, the whole file content is
        // returned, including any trailing newline.
        try {
            // get the file from the classpath
            String filePath = getClass().getClassLoader().getResource(SVN_REVISION_FILE_NAME).getPath();
            // open the file and read the value
            return FileUtils.readFileToString(new File(filePath));
        } catch (Exception ignored) { // NOSONAR
            // errors are ignored and no revision is reported
        }
        return null;
    }
}
