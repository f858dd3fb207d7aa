package com.valvirex.common.monitoring.exception;

/**
 * This interface adapts exceptions to a common error code and message format and thus
 * it has to be implemented for classes wishing to generate custom messages. It needs to be implemented
 * by Exception types.
 * 
 */
public interface MonitoringServiceExceptionInterface {
	
	/**
	 * This is the main method of the service exception.  This method when implemented by classes will be used
	 * to retrieve the error code.
	 * 
	 * @return The error code that identifies an exception.
	 */
	String getErrorCode();

	/**
	 * This is the main method of the service exception.  This method when implemented by classes will be used
	 * to retrieve the initial message for a particular exception entry.
	 *  
	 * @return The error message that will be associated with the exception.
	 */
	String getMessage(String locale);
}
