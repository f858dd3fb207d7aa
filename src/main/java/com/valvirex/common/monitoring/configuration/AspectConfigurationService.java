package com.valvirex.common.monitoring.configuration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * Holds the mapping from aspect config keys to configuration strings. The whole mapping is rebuilt
 * each time the monitor framework configuration reloads.
 */
public class AspectConfigurationService implements ConfigurationListener
{
    // Members
    public static final String ASPECT_CONFIG_LOOKUP_MAPPING_PROPERTY_NAME = "aspectConfigLookupMapping";

    public static final String ASPECT_CONFIG_LOOKUP_KEY_PARAMETER_NAME = "ASPECT_CONFIG_LOOKUP_KEY";

    public static final String NO_ASPECT_CONFIG_FOR_KEY_MSG = "NO_ASPECT_CONFIG_FOR_KEY";

    private static AspectConfigurationService aspectConfiguration = null;

    private Map<String, String> aspectKeyToConfigurationMap = new HashMap<String, String>();

    private static Logger logger = Logger.getLogger(AspectConfigurationService.class);

    // Getters and Setters
    /**
	 * 
	 * @return logger
	 */
    public static Logger getLogger()
    {
        return logger;
    }

    /**
	 * 
	 * @return aspectConfiguration
	 */
    protected static AspectConfigurationService getAspectConfiguration()
    {
        return aspectConfiguration;
    }

    /**
	 * 
	 * @param newAspectConfiguration
	 */
    protected static void setAspectConfiguration( AspectConfigurationService newAspectConfiguration )
    {
        aspectConfiguration = newAspectConfiguration;
    }

    /**
	 * 
	 * @return aspectConfiguration
	 */
    public static AspectConfigurationService getInstance()
    {
        // The first call registers the new instance as a listener. Registering triggers a reload,
        // so the map is already filled on return if the properties file was found. If the file is
        // missing, the map starts empty.
        if (aspectConfiguration == null)
        {
            aspectConfiguration = new AspectConfigurationService();

            // Set up a listener on the monitor framework configuration object so that the aspect configuration
            // service is aware of any configuration event that is triggered
            MonitorFrameworkConfiguration.getInstance().addConfigurationListener( aspectConfiguration );
        }

        return aspectConfiguration;
    }

    /**
	 * 
	 * @return aspectKeyToConfigurationMap
	 */
    protected Map<String, String> getAspectKeyToConfigurationMap()
    {
        return aspectKeyToConfigurationMap;
    }

    /**
	 * 
	 * @param newAspectKeyToConfigurationMap
	 */
    protected void setAspectKeyToConfigurationMap( Map<String, String> newAspectKeyToConfigurationMap )
    {
        aspectKeyToConfigurationMap = newAspectKeyToConfigurationMap;
    }

    // Public Methods
    /**
	 * Instances of this class are listeners for configuration events. This is the method that will be invoked by
	 * configuration even supplying it with an updated set of configuration information.
	 * 
	 * 
	 */
    public void processConfigurationEvent( Properties monitorFrameworkConfigResourceProperties )
    {
        // Guard clause
        if (monitorFrameworkConfigResourceProperties == null)
        {
            // A null property set keeps the current mapping unchanged.
            return;
        }

        // Parse the configuration information and populate the key to configuration map that will then be used to lookup
        // aspect configuration data based on a given key
        Map<String, String> aspectKeyToConfigurationMap = new HashMap<String, String>();
        // The expected format is "key=value" records separated by commas, e.g. "a=x,b=y" gives
        // {a=x, b=y}. A missing property yields "", which splits into one empty record that is
        // then skipped.
        String rawAspectConfiguration = monitorFrameworkConfigResourceProperties
                .getProperty( ASPECT_CONFIG_LOOKUP_MAPPING_PROPERTY_NAME, "" );
        String aspectConfigRecord = null;
        String[] aspectConfigRecordsArray = rawAspectConfiguration.split( "," );
        String[] aspectConfigRecordTokens = null;
        String aspectConfigRecordKey = null;
        for (int i = 0; i < aspectConfigRecordsArray.length; i++)
        {
            aspectConfigRecord = aspectConfigRecordsArray[i];
            // Keys and values are not trimmed, so " a=x" maps " a". Text after a second "=" is
            // dropped ("a=x=y" maps a to x). Because split discards trailing empty strings, "a="
            // has one token and is skipped.
            aspectConfigRecordTokens = aspectConfigRecord.split( "=" );
            if (aspectConfigRecordTokens.length < 2)
            {
                // A record without a value maps nothing
                continue;
            }
            aspectConfigRecordKey = aspectConfigRecordTokens[0];
            String aspectConfigRecordValue = aspectConfigRecordTokens[1];
            // For a duplicate key, the later record wins.
            aspectKeyToConfigurationMap.put( aspectConfigRecordKey, aspectConfigRecordValue );
        }
        // The old map is replaced as a whole, so keys absent from the new configuration stop
        // resolving.
        this.setAspectKeyToConfigurationMap( aspectKeyToConfigurationMap );

        if (this.getLogger().isDebugEnabled())
        {
            this.getLogger().debug(
                    "void processConfigurationEvent(Properties): aspectKeyToConfigurationMap: "
                            + aspectKeyToConfigurationMap );
        }
    }

    /**
	 * 
	 * @param aspectConfigKey
	 * @throws JsonGenerationException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
    public String getAspectConfigGivenKey( String aspectConfigKey ) throws JsonGenerationException,
            JsonMappingException, IOException
    {
        // Guard clause
        if (aspectConfigKey == null || aspectConfigKey.trim().length() == 0)
        {
            // Blank keys are rejected. Other keys are looked up exactly as given, without
            // trimming.
            throw new IllegalArgumentException( "The aspect config  key cannot be null or empty" );
        }

        // Retrieve the configuration information that is mapped to the given key. Note that if the key is not currently
        // in the lookup table (possibly because the registry which be used to update the map is not running or using
        // the expected configuration information), then the no-config marker should be used instead.

        String aspectConfigurationRecord = this.getAspectKeyToConfigurationMap().get( aspectConfigKey );
        // An unknown key and a blank value both yield the marker, so callers cannot tell the two
        // apart.
        if (aspectConfigurationRecord == null || aspectConfigurationRecord.trim().length() == 0)
        {
            aspectConfigurationRecord = NO_ASPECT_CONFIG_FOR_KEY_MSG;
        }

        return aspectConfigurationRecord;
    }
}
