/*
 * Holds the monitoring properties loaded from a classpath resource and keeps them current: the
 * first getInstance call loads the file and starts a daemon timer that reloads it every five
 * minutes through ReloadConfigurationTask. Every reload replaces the whole Properties object and
 * then passes it to each registered ConfigurationListener in the order the listeners were added.
 * This is how AspectConfigurationService, which registers itself on creation, rebuilds its key
 * lookup map.
 */
package com.valvirex.common.monitoring.configuration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class MonitorFrameworkConfiguration
{
    // Members
    public static final String RESOURCE_PROPERTIES_FILE_NAME = "MonitorFrameworkConfiguration.properties";

    private static Logger logger = Logger.getLogger( MonitorFrameworkConfiguration.class );

    private static MonitorFrameworkConfiguration monitorFrameworkConfiguration = null;

    /**
	 * The set of monitor framework configuration properties loaded from the monitor framework configuration properties
	 * file.
	 * 
	 */
    private Properties monitorFrameworkConfigProperties = new Properties();

    /**
     * Created as a daemon timer, so its reload thread does not keep the JVM running once the other
     * threads end.
     */
    private Timer reloadConfigurationTimer = new Timer( true );

    /**
     * Listeners are notified in registration order; a listener added twice is notified twice per
     * reload.
     */
    private java.util.List<ConfigurationListener> configurationListenerList = new ArrayList<ConfigurationListener>();

    // Constructors
    private MonitorFrameworkConfiguration()
    {
    }

    // Getters and Setters
    protected Timer getReloadConfigurationTimer()
    {
        return reloadConfigurationTimer;
    }

    protected Properties getMonitorFrameworkConfigProperties()
    {
        return monitorFrameworkConfigProperties;
    }

    protected void setMonitorFrameworkConfigProperties( Properties monitorFrameworkConfigProperties )
    {
        this.monitorFrameworkConfigProperties = monitorFrameworkConfigProperties;
    }

    protected java.util.List<ConfigurationListener> getConfigurationListenerList()
    {
        return configurationListenerList;
    }

    /**
	 * The listeners will be notified when the configuration file is reloaded
	 * 
	 */
    public void addConfigurationListener( ConfigurationListener configurationListener )
    {
        // Registering triggers a full reload so the new listener receives the current properties
        // at once, and every listener already registered is notified again too. If the file is
        // missing or unreadable the IOException is dropped, and the new listener gets nothing
        // until a later reload succeeds.
        this.getConfigurationListenerList().add( configurationListener );
        try
        {
            reloadConfiguration();
        }
        catch (IOException e)
        {
            // Do nothing for now
        }
    }

    public static MonitorFrameworkConfiguration getInstance()
    {
        // The instance is built on first use only; later calls return it without reloading or
        // scheduling again.
        if (monitorFrameworkConfiguration == null)
        {
            monitorFrameworkConfiguration = new MonitorFrameworkConfiguration();

            // Load the monitor framework configuration file
            try
            {
                // A failed first load is ignored, so the instance still exists with an empty
                // property set and getPropertyValue returns null for every name.
                monitorFrameworkConfiguration.reloadConfiguration();
            }
            catch (IOException e)
            {
                // Ignore for now
            }

            if (getLogger().isDebugEnabled())
            {
                getLogger().debug( monitorFrameworkConfiguration.getMonitorFrameworkConfigProperties() );
            }

            // Reload the configuration file every 5 minutes
            try
            {
                // Both the first delay and the period are 5 * 60 * 1000 = 300000 ms, so the first
                // timed reload happens five minutes after creation, not at once.
                monitorFrameworkConfiguration.getReloadConfigurationTimer().scheduleAtFixedRate(
                        new ReloadConfigurationTask( monitorFrameworkConfiguration ), 5 * 60 * 1000, 5 * 60 * 1000 );
            }
            catch ( Exception e )
            {
                if (getLogger().isEnabledFor( Priority.ERROR ))
                {
                    getLogger().error( e.getMessage() );
                }
            }
        }

        return monitorFrameworkConfiguration;
    }

    /**
	 * 
	 * @return logger
	 */
    protected static Logger getLogger()
    {
        return logger;
    }

    // Public Methods
    /**
	 * 
	 * @param propertyName
	 * @return the property value
	 */
    public String getPropertyValue( String propertyName )
    {
        // Guard clause
        if (propertyName == null)
        {
            throw new IllegalArgumentException( "The property name cannot be null" );
        }

        // Returns null when the property is absent, since no default value is supplied.
        String propertyValue = this.getMonitorFrameworkConfigProperties().getProperty( propertyName );

        return propertyValue;
    }

    /**
	 * Reloads the contents of the monitor framework configuration file.
	 * 
	 */
    public void reloadConfiguration() throws IOException
    {
        InputStream stream = null;

        // The file is found by name through the current thread's context class loader, so which
        // copy is found depends on the calling thread.
        URL res = Thread.currentThread().getContextClassLoader().getResource( RESOURCE_PROPERTIES_FILE_NAME );
        if (res != null)
        {
            URLConnection resConn = res.openConnection();
            // Turning off caching makes each reload read the file's current contents rather than a
            // copy cached by the connection.
            resConn.setUseCaches( false );
            stream = resConn.getInputStream();
        }
        else
        {
            // Thrown before anything is replaced, so the previous properties stay in place and no
            // listener is notified.
            throw new FileNotFoundException( RESOURCE_PROPERTIES_FILE_NAME );
        }

        // Values go into a fresh Properties object that replaces the old one whole, so keys
        // removed from the file disappear after a reload instead of lingering.
        Properties properties = new Properties();
        properties.load( stream );
        this.setMonitorFrameworkConfigProperties( properties );

        if (getLogger().isDebugEnabled())
        {
            getLogger().debug( "Reloaded the monitoring framework configuration" );
        }

        // Fire a configuration event
        List<ConfigurationListener> configurationListenerList = this.getConfigurationListenerList();
        ConfigurationListener configurationListener = null;
        for (int i = 0; i < configurationListenerList.size(); i++)
        {
            configurationListener = configurationListenerList.get( i );

            // Each listener gets the properties object this instance now holds, not a copy.
            configurationListener.processConfigurationEvent( this.monitorFrameworkConfigProperties );
        }

    }

    /**
	 * Cancels the timer that is used to reload the configuration file.
	 * 
	 */
    @Override
    public void finalize()
    {
        // Cancelling the timer stops further scheduled reloads; a reload already running is
        // allowed to finish.
        this.getReloadConfigurationTimer().cancel();
    }
}
