package com.valvirex.common.monitoring.dto;

/**
 * A monitoring event recorded by a client and sent in the serialized event queue of a request.
 */
public class ClientMonitoringEventDTO
{
    /**
     * The serialized event queue in the helper test uses these property names as its keys.
     */
    private String serviceName;

    private String eventName;

    /**
     * In the helper test, an event with store 12 and terminal 3 named "scan" is recorded as
     * "S12T3-scan". An event without them keeps its plain name.
     */
    private String storeId;

    private String terminalId;

    /**
     * This holds text, not a Throwable. In the helper test, an event with "card declined" here is
     * counted under ClientException's class name.
     */
    private String exception;

    /**
     * Times are in milliseconds and default to 0 when unset. In the helper test, start 1000 and
     * end 1250 are recorded as 250.
     */
    private long startTime;

    private long endTime;

    /**
	 * 
	 * @return the name of the service the event belongs to
	 */
    public String getServiceName()
    {
        return serviceName;
    }

    /**
	 * 
	 * @param serviceName
	 */
    public void setServiceName( String serviceName )
    {
        this.serviceName = serviceName;
    }

    /**
	 * 
	 * @return the name of the event
	 */
    public String getEventName()
    {
        return eventName;
    }

    /**
	 * 
	 * @param eventName
	 */
    public void setEventName( String eventName )
    {
        this.eventName = eventName;
    }

    /**
	 * 
	 * @return the id of the store the client runs in
	 */
    public String getStoreId()
    {
        return storeId;
    }

    /**
	 * 
	 * @param storeId
	 */
    public void setStoreId( String storeId )
    {
        this.storeId = storeId;
    }

    /**
	 * 
	 * @return the id of the terminal the client runs on
	 */
    public String getTerminalId()
    {
        return terminalId;
    }

    /**
	 * 
	 * @param terminalId
	 */
    public void setTerminalId( String terminalId )
    {
        this.terminalId = terminalId;
    }

    /**
	 * 
	 * @return the exception the event ended with, or null
	 */
    public String getException()
    {
        return exception;
    }

    /**
	 * 
	 * @param exception
	 */
    public void setException( String exception )
    {
        this.exception = exception;
    }

    /**
	 * 
	 * @return the time the event started, in milliseconds
	 */
    public long getStartTime()
    {
        return startTime;
    }

    /**
	 * 
	 * @param startTime
	 */
    public void setStartTime( long startTime )
    {
        this.startTime = startTime;
    }

    /**
	 * 
	 * @return the time the event ended, in milliseconds
	 */
    public long getEndTime()
    {
        return endTime;
    }

    /**
	 * 
	 * @param endTime
	 */
    public void setEndTime( long endTime )
    {
        this.endTime = endTime;
    }
}
