package com.valvirex.common.monitoring.configuration;

import java.util.Properties;

/**
 * Implementations receive the full property set after every successful reload of the configuration
 * file.
 */
public interface ConfigurationListener
{
    /**
	 * Instances of classes that implement this interface are considered listeners for configuration events. This is the
	 * method that will be invoked by configuration event handler supplying it with an updated set of configuration
	 * information.
	 * 
	 * 
	 */
    public void processConfigurationEvent( Properties monitorFrameworkConfigResourceProperties );
}
