package com.valvirex.common.monitoring.dto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per exception code, this keeps a running count and the latest message, both held in concurrent
 * maps.
 */
public class ExceptionStatisticsDTO
{
    private Map<String, AtomicLong> exceptionCodeToCountMap = new ConcurrentHashMap<String, AtomicLong>();

    private Map<String, String> exceptionCodeToMessageMap = new ConcurrentHashMap<String, String>();

    /**
	 * @return the exceptionCodeToCountMap
	 */
    public Map<String, AtomicLong> getExceptionCodeToCountMap()
    {
        return exceptionCodeToCountMap;
    }

    /**
	 * 
	 * @param exceptionCodeToCountMap
	 */
    public void setExceptionCodeToCountMap( Map<String, AtomicLong> exceptionCodeToCountMap )
    {
        this.exceptionCodeToCountMap = exceptionCodeToCountMap;
    }

    /**
	 * @return the exceptionCodeToMessageMap
	 */
    public Map<String, String> getExceptionCodeToMessageMap()
    {
        return exceptionCodeToMessageMap;
    }

    /**
	 * @param exceptionCodeToMessageMap
	 *            the exceptionCodeToMessageMap to set
	 */
    public void setExceptionCodeToMessageMap( Map<String, String> exceptionCodeToMessageMap )
    {
        this.exceptionCodeToMessageMap = exceptionCodeToMessageMap;
    }

    // Public Methods
    /**
	 * 
	 * @param exceptionCode
	 * @param exceptionMessage
	 */
    public void addExceptionCodeToMessageEntry( String exceptionCode, String exceptionMessage )
    {
        // Guard clause
        if (exceptionCode == null || exceptionCode.trim().length() <= 0)
        {
            // Blank codes and blank messages are ignored silently, unlike the count methods, which
            // throw. A later message replaces an earlier one for the same code.
            return;
        }

        // Guard clause
        if (exceptionMessage == null || exceptionMessage.trim().length() <= 0)
        {
            return;
        }

        this.getExceptionCodeToMessageMap().put( exceptionCode, exceptionMessage );
    }

    /**
	 * Retrieves the currently recorded count for the exception code that has been given.
	 * 
	 */
    public long getExceptionCount( String exceptionCode )
    {
        // Guard clause
        if (exceptionCode == null || exceptionCode.trim().length() == 0)
        {
            throw new IllegalArgumentException( "The exception code cannot be null or empty" );
        }

        AtomicLong count = this.getExceptionCodeToCountMap().get( exceptionCode );
        if (count == null)
        {
            // A code never incremented reports 0 instead of failing.
            return 0;
        }

        return count.get();
    }

    /**
	 * Increments the count of a specific exception code.
	 * 
	 */
    public long incrementExceptionCount( String exceptionCode )
    {
        // Guard clause
        if (exceptionCode == null || exceptionCode.trim().length() == 0)
        {
            throw new IllegalArgumentException( "The exception code cannot be null or empty" );
        }

        AtomicLong count = this.getExceptionCodeToCountMap().get( exceptionCode );
        if (count == null)
        {
            // There doesn't appear to exist a count object for the given exception code. Initialize and register one
            // now.
            count = new AtomicLong( 0 );
            // A new counter starts at 0, so the first increment for a code returns 1.
            this.getExceptionCodeToCountMap().put( exceptionCode, count );
        }

        // Increment the counter
        return count.incrementAndGet();
    }

    /*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
    @Override
    public String toString()
    {
        // Each map appears twice here, once read from the field and once through its getter.
        return new StringBuilder().append( "ExceptionStatisticsDTO [exceptionCodeToCountMap=" )
                .append( this.exceptionCodeToCountMap ).append( ", exceptionCodeToMessageMap=" )
                .append( this.exceptionCodeToMessageMap ).append( ", getExceptionCodeToCountMap()=" )
                .append( this.getExceptionCodeToCountMap() ).append( ", getExceptionCodeToMessageMap()=" )
                .append( this.getExceptionCodeToMessageMap() ).append( "]" ).toString();
    }
}
