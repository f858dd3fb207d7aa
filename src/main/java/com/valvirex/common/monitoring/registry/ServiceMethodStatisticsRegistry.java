package com.valvirex.common.monitoring.registry;

import com.valvirex.common.monitoring.util.SerializationUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 *	ServiceMethodStatisticsRegistry represents the entire registry of all services and their
 *	associate statistical metrics.
 *
 */
public class ServiceMethodStatisticsRegistry {
	
	///////////////////////
	// Fields            //
	///////////////////////
	
	private static ServiceMethodStatisticsRegistry serviceMethodStatisticsRegistry; // represents the service statistics registry
	
    ///////////////////////
	// Properties        //
	///////////////////////
	// Representation: Service Name --> Service1 --> Entry within the entire in memory representation of the system
	private Map<String, ServiceMethodStatisticsDTO> serviceNameToServiceMethodStatisticsDTOMap = new ConcurrentHashMap<String, ServiceMethodStatisticsDTO>();
	
	
	///////////////////////
	// Getters / Setters //
	///////////////////////
	
    public Map<String, ServiceMethodStatisticsDTO> getServiceNameToServiceMethodStatisticsDTOMap() {
    	return serviceNameToServiceMethodStatisticsDTOMap;
    }
	public void setServiceNameToServiceMethodStatisticsDTOMap(Map<String, ServiceMethodStatisticsDTO> pServiceNameToServiceMethodStatisticsDTOMap) {
    	this.serviceNameToServiceMethodStatisticsDTOMap = pServiceNameToServiceMethodStatisticsDTOMap;
    }
	
	
	///////////////////////
	// Static methods    //
	///////////////////////
	
	/**
	 * <b>Method:</b> getInstance<br>
	 * Retrieves the service method representation of the entire system.
	 * @return {@code ServiceMethodStatisticsRegistry} - this is the actual entry that contains the statistical metrics for the
	 * entire system.
	 */
	public static ServiceMethodStatisticsRegistry getInstance() {
		// Created lazily on first call; every caller then shares this one registry.
		if (serviceMethodStatisticsRegistry == null) {
			serviceMethodStatisticsRegistry = new ServiceMethodStatisticsRegistry();
		}
		
		return serviceMethodStatisticsRegistry;
	}
	
	
	///////////////////////
	// Constructor       //
	///////////////////////
	
	/**
	 * Private constructor.
	 * 
	 */
	private ServiceMethodStatisticsRegistry() {
		// singleton
	}
	
	
	///////////////////////
	// Property Methods  //
	///////////////////////
	
	/**
	 * <b>Method:</b> getServiceMethodStatisticsDTO<br>
	 * Retrieves a DTO that represents the full statistical view of a service and 
	 * all of its associated methods.  If one is not found, a new view is created and initially
	 * persisted.
	 * @param pServiceName
	 * @return {@code ServiceMethodStatisticDTO} - actual service method statistics DTO
	 * @throws IllegalArgumentException
	 */
	protected ServiceMethodStatisticsDTO getServiceMethodStatisticsDTO(String pServiceName) {
		
		if ((null == pServiceName) || (0 == pServiceName.trim().length())) {
			throw new IllegalArgumentException("The service name cannot be null or empty");
		}
		
		// A miss creates and stores an empty entry, so even read-only calls that go through this
		// method add the service to the map.
		ServiceMethodStatisticsDTO serviceMethodStatisticsDTO = getServiceNameToServiceMethodStatisticsDTOMap().get(pServiceName);
		
		if (null == serviceMethodStatisticsDTO) {
			serviceMethodStatisticsDTO = new ServiceMethodStatisticsDTO();
			getServiceNameToServiceMethodStatisticsDTOMap().put(pServiceName, serviceMethodStatisticsDTO);
		}
		return serviceMethodStatisticsDTO;
	}
	
	///////////////////////
	// Main Methods      //
	///////////////////////
	
	/**
	 * <b>Method:</b>incrementServiceMethodTotalCount<br>
	 * This method increments the total number of times the service method has been invoked from within the system.
	 * @param pServiceName - name of service
	 * @param pServiceMethodName - name of service method for service
	 * @return long - current service method total count
	 * @throws IllegalArgumentException
	 */
	public long incrementServiceMethodTotalCount(String pServiceName, String pServiceMethodName) {
		
		if ((null == pServiceName) || (0 == pServiceName.trim().length())) {
			throw new IllegalArgumentException("The service name cannot be null or empty");
		}
		
		if ((null == pServiceMethodName) || (0 == pServiceMethodName.trim().length())) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		// Both names are checked before this lookup so an invalid method name does not leave an
		// empty service entry behind.
		ServiceMethodStatisticsDTO serviceMethodStatisticsDTO = getServiceMethodStatisticsDTO(pServiceName);
		return serviceMethodStatisticsDTO.incrementServiceMethodTotalCount(pServiceMethodName);
	}
	
	/**
	 * <b>Method:</b>incrementServiceMethodTotalTime<br>
	 * This method increments the incremental time based on the time the method was invoked.
	 * @param pServiceName - name of service
	 * @param pServiceMethodName - name of service method for service
	 * @param pInvocationTime - total invocation time for this entry
	 * @return long - current service method total time
	 * @throws IllegalArgumentException
	 */
	public long incrementServiceMethodTotalTime(String pServiceName, String pServiceMethodName, long pInvocationTime) {
		
		if ((null == pServiceName) || (0 == pServiceName.trim().length())) {
			throw new IllegalArgumentException("The service name cannot be null or empty");
		}
		
		if ((null == pServiceMethodName) || (0 == pServiceMethodName.trim().length())) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		ServiceMethodStatisticsDTO serviceMethodStatisticsDTO = getServiceMethodStatisticsDTO(pServiceName);
		return serviceMethodStatisticsDTO.incrementServiceMethodTotalTime(pServiceMethodName, pInvocationTime);
	}
	
	/**
	 * <b>Method:</b>incrementServiceMethodExceptionCount<br>
	 * This method increments the exception count that is associated with a particular service method.
	 * @param pServiceName - name of service
	 * @param pServiceMethodName - name of service method for service
	 * @param pExceptionName - name of the exception to be tracked and monitored
	 * @return long - current exception count
	 * @throws IllegalArgumentException
	 */
	public long incrementServiceMethodExceptionCount(String pServiceName, String pServiceMethodName, String pExceptionName) {
		
		if ((null == pServiceName) || (0 == pServiceName.trim().length())) {
			throw new IllegalArgumentException("The service name cannot be null or empty");
		}
		
		if ((null == pServiceMethodName) || (0 == pServiceMethodName.trim().length())) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		// The exception name is validated only inside the DTO, which throws
		// IllegalArgumentException after the service entry has already been created.
		ServiceMethodStatisticsDTO serviceMethodStatisticsDTO = getServiceMethodStatisticsDTO(pServiceName);
		return serviceMethodStatisticsDTO.incrementExceptionCount(pServiceMethodName, pExceptionName);
	}
	
	/**
	 * <b>Method:</b>getServiceMethodTotalTime<br>
	 * This method gets the total incremental time for the service method.
	 * @param pServiceName - name of service
	 * @param pServiceMethodName - name of service method for service
	 * @return long - total time to invoke service method for service
	 * @throws IllegalArgumentException
	 */
	public long getServiceMethodTotalTime(String pServiceName, String pServiceMethodName) {
		
		if ((null == pServiceName) || (0 == pServiceName.trim().length())) {
			throw new IllegalArgumentException("The service name cannot be null or empty");
		}
		
		if ((null == pServiceMethodName) || (0 == pServiceMethodName.trim().length())) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		// An unknown service is registered by this lookup; the result is still 0.
		ServiceMethodStatisticsDTO serviceMethodStatisticsDTO = getServiceMethodStatisticsDTO(pServiceName);
		return serviceMethodStatisticsDTO.getServiceMethodTotalTime(pServiceMethodName);
	}
	
	/**
	 * <b>Method:</b>getServiceMethodTotalCount<br>
	 * This method retrieves the current total count for a service method.
	 * @param pServiceName - name of service
	 * @param pServiceMethodName - name of service method for service
	 * @return long - current total service method for service method
	 * @throws IllegalArgumentException
	 */
	public long getServiceMethodTotalCount(String pServiceName, String pServiceMethodName) {
		
		if ((null == pServiceName) || (0 == pServiceName.trim().length())) {
			throw new IllegalArgumentException("The service name cannot be null or empty");
		}
		
		if ((null == pServiceMethodName) || (0 == pServiceMethodName.trim().length())) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		ServiceMethodStatisticsDTO serviceMethodStatisticsDTO = getServiceMethodStatisticsDTO(pServiceName);
		// Returns 0 for an unknown method, though the service entry is created on the way.
		return serviceMethodStatisticsDTO.getServiceMethodTotalCount(pServiceMethodName);
	}
	
	/**
	 * <b>Method:</b>getServiceMethodExceptionCount<br>
	 * @param pServiceName - name of service
	 * @param pServiceMethodName - name of service method for service
	 * @param pExceptionName - name of the exception to be tracked and monitored
	 * @return long - current exception count for the service method and the exception code
	 * @throws IllegalArgumentException
	 */
	public long getServiceMethodExceptionCount(String pServiceName, String pServiceMethodName, String pExceptionName) {
		
		if ((null == pServiceName) || (0 == pServiceName.trim().length())) {
			throw new IllegalArgumentException("The service name cannot be null or empty");
		}
		
		if ((null == pServiceMethodName) || (0 == pServiceMethodName.trim().length())) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		ServiceMethodStatisticsDTO serviceMethodStatisticsDTO = getServiceMethodStatisticsDTO(pServiceName);
		// The DTO stores an empty exception entry for an unknown method, so this read adds entries
		// at both levels.
		return serviceMethodStatisticsDTO.getServiceMethodExceptionCount(pServiceMethodName, pExceptionName);
	}
	
	/**
	 * <b>Method:</b>averageServiceMethodTime<br>
	 * Computes the average invocation time for a service method.
	 * @param pServiceName - name of service
	 * @param pServiceMethodName - name of service method for service
	 * @return double - average time invoked for a service method
	 * @throws IllegalArgumentException
	 */
	public double averageServiceMethodTime(String pServiceName, String pServiceMethodName) {
		
		if ((null == pServiceName) || (0 == pServiceName.trim().length())) {
			throw new IllegalArgumentException("The service name cannot be null or empty");
		}
		
		if ((null == pServiceMethodName) || (0 == pServiceMethodName.trim().length())) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		// Same create-on-miss lookup as getServiceMethodStatisticsDTO, written out inline.
		ServiceMethodStatisticsDTO serviceMethodStatisticsDTO = getServiceNameToServiceMethodStatisticsDTOMap().get(pServiceName);
		
		if (null == serviceMethodStatisticsDTO) {
			serviceMethodStatisticsDTO = new ServiceMethodStatisticsDTO();
			getServiceNameToServiceMethodStatisticsDTOMap().put(pServiceName, serviceMethodStatisticsDTO);
		}
		
		// Gives NaN when the method has never been counted, since the DTO divides 0.0 by 0.
		return serviceMethodStatisticsDTO.averageServiceMethodTime(pServiceMethodName);
	}
	
	/**
	 * <b>Method:</b>exceptionRatio<br>
	 * Computes the ratio of exceptions to num. of times the service is invoked.
	 * @param pServiceName - name of service
	 * @param pServiceMethodName - name of service method for service
	 * @param pExceptionName - name of the exception to be tracked and monitored
	 * @return double - ratio of exceptions for a further breakdown under a service method's total calls
	 * @throws IllegalArgumentException
	 */
	public double exceptionRatio(String pServiceName, String pServiceMethodName, String pExceptionName) {
		
		if ((null == pServiceName) || (0 == pServiceName.trim().length())) {
			throw new IllegalArgumentException("The service name cannot be null or empty");
		}
		
		if ((null == pServiceMethodName) || (0 == pServiceMethodName.trim().length())) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		if ((null == pServiceMethodName) || (0 == pServiceMethodName.trim().length())) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		// The exception name is checked by the DTO; with no counted calls the ratio is NaN or
		// Infinity.
		ServiceMethodStatisticsDTO serviceMethodStatisticsDTO = getServiceMethodStatisticsDTO(pServiceName);
		return serviceMethodStatisticsDTO.exceptionRatio(pServiceMethodName, pExceptionName);
	}
	
	/**
	 * <b>Method:</b>populateBasicServiceMethodStats<br>
	 * This is a utility method that takes the inputed parameters and populates the metrics for service,
	 * service method, and exception counts and statistics.
	 * 
	 * @param pServiceName - name of the service
	 * @param pServiceMethodName - name of the service method
	 * @param pInvocationTime - total time it took to invoke one invocation of the service method (0 is valid)
	 * @param pExceptionCode - null is allowed as we dont always have an exception
	 * @param pExceptionMessage -- null is allowed as we dont always have an exception
	 * 
	 * @throws IllegalArgumentException
	 */
	public void populateBasicServiceMethodStats(String pServiceName, String pServiceMethodName, Long pInvocationTime, String pExceptionCode, String pExceptionMessage) {
		
		if ((null == pServiceName) || (0 == pServiceName.trim().length())) {
			throw new IllegalArgumentException("The service name cannot be null or empty");
		}
		
		if ((null == pServiceMethodName) || (0 == pServiceMethodName.trim().length())) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		// The call is counted even when it carried no time or failed, so averages spread recorded
		// time over all calls: 3 calls, 2 timed at 100, gives 200 / 3 ≈ 66.7.
		incrementServiceMethodTotalCount(pServiceName, pServiceMethodName);
		if (null != pInvocationTime) {
			// Auto-unboxing happens here, which is why the null check above is needed to avoid a
			// NullPointerException.
			incrementServiceMethodTotalTime(pServiceName, pServiceMethodName, pInvocationTime);  // only run if we have something to be inserted - ie do not insert a time if we dont have and do not increment totalTime by that time
		}
		// if there is a potential exception message in place, which may coincide with a call being made that caused the exception...
		if (null != pExceptionCode && pExceptionCode.trim().length() > 0 && null != pExceptionMessage && pExceptionMessage.trim().length() > 0) {
			// An exception is recorded only when both code and message are non-blank, so a code
			// without a message is not counted; these checks match the ones in
			// addExceptionCodeToMessageEntry, so neither call here throws.
			addExceptionCodeToMessageEntry(pServiceName, pServiceMethodName, pExceptionCode, pExceptionMessage);
			incrementServiceMethodExceptionCount(pServiceName, pServiceMethodName, pExceptionCode);
		}
	}
	
	/**
	 * <b>Method:</b>addExceptionCodeToMessageEntry<br>
	 * This method adds the relationship between an exception code + exception message and an exception map for a service method.
	 * @param pServiceName
	 * @param pServiceMethodName
	 * @param pExceptionCode
	 * @param pExceptionMessage
	 */
	public void addExceptionCodeToMessageEntry(String pServiceName, String pServiceMethodName, String pExceptionCode, String pExceptionMessage) {
		
		if ((null == pServiceName) || (0 == pServiceName.trim().length())) {
			throw new IllegalArgumentException("The service name cannot be null or empty");
		}
		
		if (null == pServiceMethodName || 0 == pServiceMethodName.trim().length()) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		if (null == pExceptionCode || 0 == pExceptionCode.trim().length()) {
			throw new IllegalArgumentException("The exception code cannot be null or empty");
		}
		
		if (null == pExceptionMessage || 0 == pExceptionMessage.trim().length()) {
			throw new IllegalArgumentException("The exception message cannot be null or empty");
		}
		
		// The service entry is created on first use, the same way as for the counters.
		ServiceMethodStatisticsDTO serviceMethodStatisticsDTO = getServiceMethodStatisticsDTO(pServiceName);
		serviceMethodStatisticsDTO.addExceptionCodeToMessageEntry(pServiceMethodName, pExceptionCode, pExceptionMessage);
	}
	
	///////////////////////
	// Utility Methods   //
	///////////////////////
	
	/**
	 * <b>Method:</b>toJSON<br>
	 * This method returns this entire representation in JSON form.
	 * @return String - JSON representation of this ServiceMethodStatisticsRegistry in entirety
	 * @throws JsonGenerationException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	public String toJSON() throws JsonGenerationException, JsonMappingException, IOException {
		// The Jackson 1.x (org.codehaus) exceptions raised by SerializationUtil are passed
		// straight through to the caller.
		return SerializationUtil.writeJSON(this);
	}
}
