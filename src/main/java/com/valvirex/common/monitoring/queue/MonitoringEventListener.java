package com.valvirex.common.monitoring.queue;

/**
 * MonitoringEventListener is a listener interface which is used to receive events that are pushed
 * into the MonitoringEventQueue. The listener needs to be a register with the MonitoringEventQueueProcessor 
 * for consuming the monitoring events.
 * 
 */
public interface MonitoringEventListener {
	/**
	 * Called on a worker thread of the processor and may run concurrently for different events; a
	 * RuntimeException thrown here is caught and ignored by the caller.
	 */
	public void processEvent(MonitoringEvent monitoringEvent);
}
