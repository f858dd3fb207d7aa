/*
 * Timer task that reloads the configuration of the MonitorFrameworkConfiguration instance given at
 * construction each time the timer fires.
 */
package com.valvirex.common.monitoring.configuration;

import java.io.IOException;
import java.util.TimerTask;

class ReloadConfigurationTask extends TimerTask
{
    private MonitorFrameworkConfiguration monitorFrameworkConfiguration;

    /**
	 * 
	 * @param monitorFrameworkConfiguration
	 */
    public ReloadConfigurationTask( MonitorFrameworkConfiguration monitorFrameworkConfiguration )
    {
        this.monitorFrameworkConfiguration = monitorFrameworkConfiguration;
    }

    /**
	 * The action to be performed by this timer task.
	 */
    @Override
    public void run()
    {
        try
        {
            monitorFrameworkConfiguration.reloadConfiguration();
        }
        catch (IOException e)
        {
            // An I/O failure, such as a missing file, only prints the stack trace, so the task
            // stays scheduled and tries again next period.
            e.printStackTrace();
        }
    }
}
