package com.valvirex.common.monitoring.registry;

import com.valvirex.common.monitoring.dto.ExceptionStatisticsDTO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The ServiceMethodStatisticsDTO represents and stores the basic metrics for a complete service.  It stores the
 * run metrics for each service method in that service as well as all the exceptions and their counts
 * associated with that service entry.
 * 
 */
public class ServiceMethodStatisticsDTO {
	
	///////////////////////
	// Properties        //
	///////////////////////
	
	// Representation: Method Name -> Total Count
	private Map<String, AtomicLong> serviceMethodTotalCountMap = new ConcurrentHashMap<String, AtomicLong>();
	
	// Representation: Method Name -> Total Time
	private Map<String, AtomicLong> serviceMethodTotalTimeMap = new ConcurrentHashMap<String, AtomicLong>();
	
	// Representation: Method Name -> Exception Leaf Object {Exception Name -> Count}
	private Map<String, ExceptionStatisticsDTO> serviceMethodToExceptionStatisticsMap = new ConcurrentHashMap<String, ExceptionStatisticsDTO>();

	///////////////////////
	// Getters / Setters //
	///////////////////////
	
	public Map<String, AtomicLong> getServiceMethodTotalCountMap() {
    	return serviceMethodTotalCountMap;
    }
	
	protected void setServiceMethodTotalCountMap(Map<String, AtomicLong> pServiceMethodTotalCountMap) {
    	serviceMethodTotalCountMap = pServiceMethodTotalCountMap;
    }
	
	public Map<String, AtomicLong> getServiceMethodTotalTimeMap() {
    	return serviceMethodTotalTimeMap;
    }
	
	protected void setServiceMethodTotalTimeMap(Map<String, AtomicLong> pServiceMethodTotalTimeMap) {
    	serviceMethodTotalTimeMap = pServiceMethodTotalTimeMap;
    }
	
	public Map<String, ExceptionStatisticsDTO> getServiceMethodToExceptionStatisticsMap() {
    	return serviceMethodToExceptionStatisticsMap;
    }
	
	protected void setServiceMethodToExceptionStatisticsMap(Map<String, ExceptionStatisticsDTO> pServiceMethodToExceptionStatisticsMap) {
    	serviceMethodToExceptionStatisticsMap = pServiceMethodToExceptionStatisticsMap;
    }
	
	///////////////////////
	// Property Methods  //
	///////////////////////
	
	/**
	 * <b>Method:</b>incrementServiceMethodTotalCount<br>
	 * This method increments the total number of times the service method has been invoked from within the system.
	 * @param pServiceMethodName
	 * @return long - current service method total count
	 * @throws IllegalArgumentException
	 */
	public long incrementServiceMethodTotalCount(String pServiceMethodName) {
		
		// Whitespace-only names are rejected as well, since trim leaves them empty; every method
		// in this class applies the same check.
		if ((null == pServiceMethodName) || (0 == pServiceMethodName.trim().length())) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		AtomicLong count = getServiceMethodTotalCountMap().get(pServiceMethodName);
		// A method gets its counter on first use; it starts at 0 so the first call returns 1.
		if (null == count) {
			count = new AtomicLong(0);
			getServiceMethodTotalCountMap().put(pServiceMethodName, count);
		}
		return count.incrementAndGet();
	}
	
	/**
	 * <b>Method:</b>incrementServiceMethodTotalTime<br>
	 * This method increments the incremental time based on the time the method was invoked.
	 * @param pServiceMethodName
	 * @param pInvocationTime
	 * @return long - current service method total time
	 * @throws IllegalArgumentException
	 */
	public long incrementServiceMethodTotalTime(String pServiceMethodName, long pInvocationTime) {
		
		if ((null == pServiceMethodName) || (0 == pServiceMethodName.trim().length())) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		AtomicLong totalTime = getServiceMethodTotalTimeMap().get(pServiceMethodName);
		if (null == totalTime) {
			totalTime = new AtomicLong(0);
			getServiceMethodTotalTimeMap().put(pServiceMethodName, totalTime);
		}
		
		// The value is added as given, so the time unit is whatever the callers use, and the total
		// is the sum of all recorded invocations.
		return totalTime.addAndGet(pInvocationTime);
	}
	
	/**
	 * <b>Method:</b>incrementExceptionCount<br>
	 * This method increments the exception count that is associated with a particular service method.
	 * @param pServiceMethodName - service method name
	 * @param pExceptionCode - exception code
	 * @return long - current exception count
	 * @throws IllegalArgumentException
	 */
	public long incrementExceptionCount(String pServiceMethodName, String pExceptionCode) {
		
		if (null == pServiceMethodName || 0 == pServiceMethodName.trim().length()) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		if (null == pExceptionCode || 0 == pExceptionCode.trim().length()) {
			throw new IllegalArgumentException("The exception name cannot be null or empty");
		}
		
		// Creates the method's exception entry on first use; the exception code itself is counted
		// inside ExceptionStatisticsDTO.
		ExceptionStatisticsDTO exceptionStatistics = getServiceMethodToExceptionStatisticsMap().get(pServiceMethodName);
		
		if (null == exceptionStatistics) {
			exceptionStatistics = new ExceptionStatisticsDTO();
			getServiceMethodToExceptionStatisticsMap().put(pServiceMethodName, exceptionStatistics);
		}
		
		return exceptionStatistics.incrementExceptionCount(pExceptionCode);
	}
	
	/**
	 * <b>Method:</b>getServiceMethodTotalCount<br>
	 * This method retrieves the current total count for a service method.
	 * @param pServiceMethodName
	 * @return long - current service method count
	 * @throws IllegalArgumentException
	 */
	public long getServiceMethodTotalCount(String pServiceMethodName) {
		
		if ((null == pServiceMethodName) || (0 == pServiceMethodName.trim().length())) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		AtomicLong count = getServiceMethodTotalCountMap().get(pServiceMethodName);
		// An unknown method reads as 0 without adding an entry to the map.
		if (null == count) {
			count = new AtomicLong(0);
		}
		long serviceMethodCount = count.get();
		return serviceMethodCount;
	}
	
	/**
	 * <b>Method:</b>getServiceMethodTotalTime<br>
	 * This method gets the total incremental time for the service method.
	 * @param pServiceMethodName
	 * @return long - service method total invocation time
	 * @throws IllegalArgumentException
	 */
	public long getServiceMethodTotalTime(String pServiceMethodName) {
		
		if ((null == pServiceMethodName) || (0 == pServiceMethodName.trim().length())) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		AtomicLong count = getServiceMethodTotalTimeMap().get(pServiceMethodName);
		// As with the count, an unknown method reads as 0 and nothing is stored.
		if (null == count) {
			count = new AtomicLong(0);
		}
		long serviceMethodTotalTime = count.get();
		return serviceMethodTotalTime;
	}
	
	/**
	 * <b>Method:</b>getServiceMethodExceptionCount<br>
	 * @param pServiceMethodName
	 * @param pExceptionCode
	 * @return long - exception count for service method
	 * @throws IllegalArgumentException
	 */
	public long getServiceMethodExceptionCount(String pServiceMethodName, String pExceptionCode) {
		
		if ((null == pServiceMethodName) || (0 == pServiceMethodName.trim().length())) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		ExceptionStatisticsDTO exceptionStatisticsDTO = getServiceMethodToExceptionStatisticsMap().get(pServiceMethodName);
		// Unlike the count and time getters, this read stores an empty ExceptionStatisticsDTO for
		// an unknown method, so lookups add entries to the map.
		if (null == exceptionStatisticsDTO) {
			exceptionStatisticsDTO = new ExceptionStatisticsDTO();
			getServiceMethodToExceptionStatisticsMap().put(pServiceMethodName, exceptionStatisticsDTO);
		}
		
	 	long exceptionCount = exceptionStatisticsDTO.getExceptionCount(pExceptionCode);
	 	return exceptionCount;
	}
	
	/**
	 * <b>Method:</b>averageServiceMethodTime<br>
	 * Computes the average invocation time for a service method.
	 * @param pServiceMethodName
	 * @return double - average invocation time for service method
	 * @throws IllegalArgumentException
	 */
	public double averageServiceMethodTime(String pServiceMethodName) {
		
		if ((null == pServiceMethodName) || (0 == pServiceMethodName.trim().length())) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		// Both values default to 0 for an unknown method; e.g. total time 300 over 4 calls gives
		// 75.0.
		long totalTime = getServiceMethodTotalTime(pServiceMethodName);
		long totalCount = getServiceMethodTotalCount(pServiceMethodName);
		
		// The cast makes this floating-point division, so no calls gives 0.0 / 0 = NaN rather than
		// an exception, and time without any counted call gives Infinity.
		double averageTime = ((double)totalTime / totalCount);
	 	return averageTime;
	}
	
	/**
	 * <b>Method:</b>exceptionRatio<br>
	 * Computes the ratio of exceptions to num. of times the service is invoked.
	 * @param pServiceMethodName
	 * @param pExceptionCode
	 * @return double - ratio of exceptions to how many total calls (i.e. if 10 service method calls, 5 exceptions, ratio is 5 / 10 = 0.5)
	 * @throws IllegalArgumentException
	 */
	public double exceptionRatio(String pServiceMethodName, String pExceptionCode) {
		
		if ((null == pServiceMethodName) || (0 == pServiceMethodName.trim().length())) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		if ((null == pExceptionCode) || (0 == pExceptionCode.trim().length())) {
			throw new IllegalArgumentException("The exception name cannot be null or empty");
		}
		
		// Held as doubles so the division below is not integer division; e.g. 3 exceptions over 12
		// calls gives 0.25.
		double serviceMethodTotalCount = getServiceMethodTotalCount(pServiceMethodName);
		double serviceMethodExceptionCount = getServiceMethodExceptionCount(pServiceMethodName, pExceptionCode);
		
		// With no counted calls this is NaN when no exceptions were recorded, or Infinity when
		// some were.
		double exceptionRatio = serviceMethodExceptionCount / serviceMethodTotalCount;
	 	
		return exceptionRatio;
	}
	
	/**
	 * <b>Method:</b>addExceptionCodeToMessageEntry<br>
	 * This method adds the relationship between an exception code + exception message and an exception map for a service method.
	 * @param pServiceMethodName
	 * @param pExceptionCode
	 * @param pExceptionMessage
	 */
	public void addExceptionCodeToMessageEntry(String pServiceMethodName, String pExceptionCode, String pExceptionMessage) {
		
		if (null == pServiceMethodName || 0 == pServiceMethodName.trim().length()) {
			throw new IllegalArgumentException("The service method name cannot be null or empty");
		}
		
		if (null == pExceptionCode || 0 == pExceptionCode.trim().length()) {
			throw new IllegalArgumentException("The exception name cannot be null or empty");
		}
		
		// Same create-on-first-use lookup as incrementExceptionCount; the message is not checked
		// here before being stored.
		ExceptionStatisticsDTO exceptionStatistics = getServiceMethodToExceptionStatisticsMap().get(pServiceMethodName);
		
		if (null == exceptionStatistics) {
			exceptionStatistics = new ExceptionStatisticsDTO();
			getServiceMethodToExceptionStatisticsMap().put(pServiceMethodName, exceptionStatistics);
		}
		
		exceptionStatistics.addExceptionCodeToMessageEntry(pExceptionCode, pExceptionMessage);
	}
}
