/*
 * Records per-method call statistics for collectd, both from server-side advice and from events
 * reported by clients. With the default COLLECTD gatherer each call updates the statistics
 * registry; in event-based mode it is also turned into count, timer and optional exception records
 * and sent through the collectd client right away, otherwise getInstance schedules a collection
 * task on a daemon timer. After recording, the caught exception is rethrown unless it is a
 * ClientException, so client failures are counted without failing the request that reported them.
 */
package com.valvirex.common.monitoring.aspects;

import com.valvirex.common.monitoring.collectd.CollectdClient;
import com.valvirex.common.monitoring.collectd.CollectdRecord;
import com.valvirex.common.monitoring.configuration.MonitorFrameworkConfiguration;
import com.valvirex.common.monitoring.dto.ClientMonitoringEventDTO;
import com.valvirex.common.monitoring.exception.ClientException;
import com.valvirex.common.monitoring.exception.MonitoringServiceExceptionInterface;
import com.valvirex.common.monitoring.registry.ServiceMethodStatisticsRegistry;
import com.valvirex.common.monitoring.task.MonitoringEventCollectionTask;
import com.valvirex.common.monitoring.util.SerializationUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ServiceMethodMonitorAspectHelper
{

   private Logger logger = Logger.getLogger(this.getClass());

   private static ServiceMethodMonitorAspectHelper serviceMethodMonitorAspectHelper;
   
   private ServiceMethodStatisticsRegistry serviceMethodStatisticsRegistry = ServiceMethodStatisticsRegistry.getInstance();
   
   private CollectdClient collectdClient = CollectdClient.getInstance();
   private CollectdRecord collectdRecord;

   private static MonitorFrameworkConfiguration monitorFrameworkConfiguration = MonitorFrameworkConfiguration.getInstance();
   private static MonitoringEventCollectionTask monitoringEventCollectionTask = MonitoringEventCollectionTask.getInstance();
   
   /**
    * Daemon timer, so the periodic collection task does not keep the JVM alive.
    */
   private static Timer timer = new Timer(true);

   /**
    * Set from monitoring.eventBased by the getInstance call that creates the instance; false until
    * then.
    */
   public static boolean eventBased = false;

   public static final String METHOD_HIT_COUNT_METRIC = "count";
   public static final String METHOD_TIMER_METRIC= "timer";
   public static final String METHOD_EXCEPTION_METRIC= "exception";

	public static final String COLLECTD_METRICS_GATHERER = "COLLECTD";
	public static final String STATSD_METRICS_GATHERER = "STATSD";
	
   /**
    * Exception codes longer than this after trimming are shortened in createCollectdRecordList.
    */
   public static final int MAX_EXCEPTION_CODE_LENGTH = 32;

   private ServiceMethodMonitorAspectHelper()
   {
   }

   public static ServiceMethodMonitorAspectHelper getInstance()
   {
      // Lazy creation; the configuration reads and timer scheduling below run only on the call
      // that creates the instance.
      if (serviceMethodMonitorAspectHelper == null)
      {
         serviceMethodMonitorAspectHelper = new ServiceMethodMonitorAspectHelper();

         String eventBasedStr = monitorFrameworkConfiguration.getPropertyValue("monitoring.eventBased");
         eventBased = Boolean.parseBoolean(eventBasedStr);

         if (!eventBased)
         {
            String samplingIntervalStr = monitorFrameworkConfiguration.getPropertyValue("collectd.samplingInterval");
            // A missing or non-numeric collectd.samplingInterval makes parseInt throw
            // NumberFormatException. With 60, the task first runs after 60000 ms and then every
            // 60000 ms.
            int samplingIntervalSeconds = Integer.parseInt(samplingIntervalStr);
            timer.scheduleAtFixedRate(monitoringEventCollectionTask, samplingIntervalSeconds*1000, samplingIntervalSeconds*1000);
         }
      }

      return serviceMethodMonitorAspectHelper;
   }

	protected Logger getLogger() {
		return logger;
	}

	public void sendStatistics(String serviceName, String serviceMethodName, Exception caughtException, long executionTime)
			throws Exception {
		String metricsGatherer = monitorFrameworkConfiguration.getPropertyValue("monitoring.metricsGatherer");

		if (metricsGatherer == null || metricsGatherer.trim().length() == 0)
		{
			metricsGatherer = COLLECTD_METRICS_GATHERER;
		}
		// Only the COLLECTD gatherer records anything; any other value, such as STATSD, records
		// nothing and just applies the same rethrow rule for non-client exceptions.
		if (metricsGatherer.equals(COLLECTD_METRICS_GATHERER))
		{
			sendStatisticsToCollectd(serviceName, serviceMethodName, caughtException, executionTime);
		}
		else if (caughtException != null && !(caughtException instanceof ClientException))
		{
			throw caughtException;
		}
	}

   public void sendStatisticsToCollectd(String serviceName, String serviceMethodName, Exception caughtException, long executionTime)
         throws Exception
   {
      String exceptionCode = null;
      String exceptionMessage = null;
 
      try
      {
         // exceptionCode stays null when no exception occurred, which later tells
         // createCollectdRecordList to skip the exception record.
         if (caughtException != null)
         {
            if (caughtException instanceof MonitoringServiceExceptionInterface)
            {
               // Exceptions implementing the monitoring interface supply their own error code and
               // a message looked up by that code; any other exception uses its class name as the
               // code.
               MonitoringServiceExceptionInterface mse = (MonitoringServiceExceptionInterface)caughtException;
               exceptionCode = mse.getErrorCode();
               exceptionMessage = mse.getMessage(exceptionCode);
            }
            else
            {
               exceptionCode = caughtException.getClass().getName();
               exceptionMessage = caughtException.getMessage();
            }
         }

         serviceMethodStatisticsRegistry.populateBasicServiceMethodStats(serviceName,
                                                                                          serviceMethodName,
                                                                                          executionTime, 
                                                                                          exceptionCode, 
                                                                                          exceptionMessage);
      }
      catch (Exception e)
      {
         // Ignore this exception so that it does not reach the caller.
      }

      if (logger.isDebugEnabled())
      {
         try
         {
            logger.debug("serviceMethodStatisticsRegistry.JSON=" + serviceMethodStatisticsRegistry.toJSON());
         }
         catch (IOException ioe)
         {
            // Eat up the exception.
         }
      }
      
      try { 
	      // Immediate dispatch happens only in event-based mode; otherwise the registry update
	      // above is all this call records.
	      if (eventBased == true)
	      {
	   	   dispatchToCollectd(serviceMethodName, executionTime, exceptionCode, exceptionMessage);
	      }

      } catch (Throwable t) {
    	  // Metrics sending failures must not reach the caller.
    	  t.printStackTrace();
    	  // The finally block still runs after this return and its throw replaces the return, so a
    	  // failed dispatch cannot hide the original non-client exception.
    	  return;
      } finally {
    	  // The original exception is rethrown unchanged; a ClientException or no exception ends
    	  // the call normally.
    	  if (caughtException != null && !(caughtException instanceof ClientException)) {
    		  throw caughtException;
    	  }
      }
   }

   public void dispatchToCollectd(String jointPointSignature, long executionTime, String exceptionCode, String exceptionMessage)
   {
      String pluginName = monitorFrameworkConfiguration.getPropertyValue("collectd.plugin.name");
   
      String useEventQueueStr = monitorFrameworkConfiguration.getPropertyValue("monitoring.useEventQueue");
      // Defaults to true when the property is absent; any present value other than true, ignoring
      // case, gives false, since parseBoolean does not throw.
      boolean useEventQueue = true;
      try {
    	  if (useEventQueueStr != null) {
    		  useEventQueue = Boolean.parseBoolean(useEventQueueStr);
    	  }
      } catch (Exception e) {
    	  // Parsing errors keep the default.
      }

      if (getLogger().isDebugEnabled())
      {
         getLogger().debug(this.getClass() + ": " + "void dispatchToCollectd(String,long,Exception,String,String): " + "pluginName:" + pluginName);
         getLogger().debug(this.getClass() + ": " + "void dispatchToCollectd(String,long,Exception,String,String): " + "useEventQueue:" + useEventQueue);
      }

      String pluginInstance = null;
      List<CollectdRecord> collectdRecordList = new ArrayList<CollectdRecord>();
  
      pluginInstance = jointPointSignature;
      // The plugin instance is the signature cut at its first parenthesis, prefixed with the
      // instance name when one is set: Foo.bar(..) with instance node1 becomes node1-Foo.bar.
      int openParenthesisIndex = pluginInstance.indexOf("(");
      if (-1 != openParenthesisIndex)
         pluginInstance = pluginInstance.substring(0, openParenthesisIndex);
      String jcdInstanceName = CollectdClient.getJcdInstanceName();
      if (jcdInstanceName != null && !jcdInstanceName.isEmpty())
         pluginInstance = CollectdClient.getJcdInstanceName() +"-"+pluginInstance;
             
      try {
            collectdRecordList = createCollectdRecordList(executionTime, exceptionCode, exceptionMessage,
                  pluginName, pluginInstance);
            collectdClient.sendGaugeMetrics(collectdRecordList,useEventQueue);
        
      } catch (Exception e) {
         // This is just precautionary step.
      }
   }
   
   /**
    * Builds a count counter of 1 and a timer gauge of executionTime for every call, plus an
    * exception counter of 1 when exceptionCode is non-null; that last record's plugin instance is
    * suffixed with the code, so each code is counted separately.
    */
   public List<CollectdRecord> createCollectdRecordList(long executionTime, String exceptionCode,
			String exceptionMessage, String pluginName, String pluginInstance) {
		List<CollectdRecord> collectdRecordList = new ArrayList<CollectdRecord>();
		String typeInstance = METHOD_HIT_COUNT_METRIC;
		collectdRecord = collectdClient.createCollectdRecord(pluginName, pluginInstance, "counter", typeInstance, 1);
		collectdRecordList.add(collectdRecord);

		typeInstance = METHOD_TIMER_METRIC; 
		collectdRecord = collectdClient.createCollectdRecord(pluginName, pluginInstance, "gauge", typeInstance, executionTime);
		collectdRecordList.add(collectdRecord);

		if (exceptionCode != null) {
			// Long codes keep only the text after the last dot, with Exception shortened to Ex:
			// java.lang.IllegalArgumentException has 34 characters and becomes IllegalArgumentEx.
			// A code without a dot is kept whole before the replacement, and the result is not
			// checked against the limit again.
			if (exceptionCode.trim().length() > MAX_EXCEPTION_CODE_LENGTH) {
				int lastDot = exceptionCode.lastIndexOf(".");
				exceptionCode = exceptionCode.substring(lastDot + 1);
				exceptionCode = exceptionCode.replace("Exception", "Ex");
			}
			pluginInstance += "-" + exceptionCode;
			typeInstance = METHOD_EXCEPTION_METRIC;
			collectdRecord = collectdClient.createCollectdRecord(pluginName, pluginInstance, "counter", typeInstance, 1);
			collectdRecordList.add(collectdRecord);
		}
		return collectdRecordList;
	}
   
   /**
    * Handles a batch of client-reported events sent as a JSON array in the serializedEventQueue
    * request parameter, recording each one through sendStatistics as if it were a monitored call.
    */
   public void sendStatsFromClient(HttpServletRequest request) throws Exception {
	   String serializedEventQueue = request.getParameter("serializedEventQueue");
	   if (getLogger().isDebugEnabled())
	   {
		   getLogger().debug(new StringBuilder("void sendStatsFromClient(HttpServletRequest): serializedEventQueue: ").append(serializedEventQueue).toString());
	   }
	   String serviceName = null;
	   String serviceMethodName = null;
	   String exception  = null;
	   long startTime = -1; 
	   long endTime = -1;
	   long totalTime = -1;
	   String storeId = null;
	   String terminalId = null;
	   
	   ClientException clientException = null;

	   ClientMonitoringEventDTO[] clientMonitoringEventDTOArray = (ClientMonitoringEventDTO [])SerializationUtil.readJSON(serializedEventQueue, ClientMonitoringEventDTO [].class);
	   
	   if (getLogger().isDebugEnabled())
	   {
		   getLogger().debug(new StringBuilder("void sendStatsFromClient(HttpServletRequest): clientMonitoringEventDTOArray.length: ").append(clientMonitoringEventDTOArray.length).toString());
	   }

	   for (int i=0; i < clientMonitoringEventDTOArray.length; i++) {
		   
		   serviceName = clientMonitoringEventDTOArray[i].getServiceName();
		   // Reset for each event so a store/terminal prefix or exception from the previous
		   // element is not carried over.
		   serviceMethodName = "";
		   clientException = null;
		   
		   storeId = clientMonitoringEventDTOArray[i].getStoreId();
		   terminalId = clientMonitoringEventDTOArray[i].getTerminalId();
		   
		   // The prefix is added only when both ids are non-blank: store 12, terminal 3 and event
		   // checkout give S12T3-checkout; otherwise the name is just the event name.
		   if (storeId != null && storeId.trim().length() > 0 && terminalId != null && terminalId.trim().length() > 0) {
			   StringBuilder sb = new StringBuilder();
			   sb.append("S").append(storeId);
			   sb.append("T").append(terminalId);
			   sb.append("-");
			   serviceMethodName = sb.toString();
		   }
		   serviceMethodName = serviceMethodName + clientMonitoringEventDTOArray[i].getEventName();

		   exception = clientMonitoringEventDTOArray[i].getException();
		   if (exception != null) {
			 // Wrapping the reported text in ClientException lets it be recorded as an exception
			 // while sendStatistics does not rethrow it, so one failed event does not stop the
			 // loop.
			 clientException = new ClientException(exception);  
		   }
		   
		   startTime = clientMonitoringEventDTOArray[i].getStartTime();
		   endTime = clientMonitoringEventDTOArray[i].getEndTime();
		   // The duration comes from the client's own timestamps, so start 1000 and end 1250 give
		   // 250.
		   totalTime = (endTime - startTime);
		   
		   if (getLogger().isDebugEnabled())
		   {
			   getLogger().debug(new StringBuilder("void sendStatsFromClient(HttpServletRequest): serviceName: ").append(serviceName).append("; serviceMethodName: ").append(serviceMethodName).append("; exception: ").append(exception).append("; totalTime: ").append(totalTime).toString());
		   }

		   // Printed to standard output for every event, whatever the logger level.
		   System.out.println(new StringBuilder("void sendStatsFromClient(HttpServletRequest): serviceName: ").append(serviceName).append("; serviceMethodName: ").append(serviceMethodName).append("; exception: ").append(exception).append("; totalTime: ").append(totalTime).toString());

		   sendStatistics(serviceName, serviceMethodName, clientException, totalTime);
	   }   
   }
}
