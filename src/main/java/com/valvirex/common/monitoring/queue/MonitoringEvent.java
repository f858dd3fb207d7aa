package com.valvirex.common.monitoring.queue;

/**
 * MonitoringEvent is the container object that is pushed into the monitoring event queue. It contains a
 * record object.
 * 
 */
public class MonitoringEvent {
	
	/**
	 * Kept as Object so any record type can pass through the queue; listeners must cast it
	 * themselves.
	 */
	private Object eventRecord; // the Event Record object

	public Object getEventRecord() {
		return eventRecord;
	}
	public void setEventRecord(Object eventRecord) {
		this.eventRecord = eventRecord;
	}
	
	@Override
	public String toString() {
		// Includes the record's own toString, or "null" when no record was set.
		return new StringBuilder().
				append("MonitoringEvent [").
				append("getEventRecord()=").
				append(getEventRecord()).
				append("]").
				toString();
	}
}
