package com.valvirex.common.monitoring.task;

import com.valvirex.common.monitoring.aspects.ServiceMethodMonitorAspectHelper;
import com.valvirex.common.monitoring.collectd.CollectdClient;
import com.valvirex.common.monitoring.collectd.CollectdRecord;
import com.valvirex.common.monitoring.configuration.MonitorFrameworkConfiguration;
import com.valvirex.common.monitoring.dto.ExceptionStatisticsDTO;
import com.valvirex.common.monitoring.registry.ServiceMethodStatisticsDTO;
import com.valvirex.common.monitoring.registry.ServiceMethodStatisticsRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * The MonitoringEventCollectionTask sends Registry snapshot to collectD
 * 
 * @see TimerTask
 * @see CollectdRecord
 * @see CollectdClient
 * 
 */
public class MonitoringEventCollectionTask extends TimerTask {
    private Logger logger = Logger.getLogger(getClass());
    private MonitorFrameworkConfiguration monitorFrameworkConfiguration = MonitorFrameworkConfiguration
            .getInstance();
    private ServiceMethodStatisticsRegistry serviceMethodStatisticsRegistry = ServiceMethodStatisticsRegistry
            .getInstance();
    private CollectdClient collectdClient = CollectdClient.getInstance();

    /**
     * Holds only the last record built. It is overwritten for every record, so its value means
     * nothing outside createCollectdRecordListForContinousSampling.
     */
    private CollectdRecord collectdRecord;


    /**
     * Private, so getInstance is the only way to get the task.
     */
    private MonitoringEventCollectionTask() {
    }

    private static MonitoringEventCollectionTask monitoringEventCollectionTask;

    /**
     * A TimerTask can be scheduled only once, so this shared instance can serve only one Timer
     * schedule.
     */
    public static MonitoringEventCollectionTask getInstance() {
        if (monitoringEventCollectionTask == null) {
            monitoringEventCollectionTask = new MonitoringEventCollectionTask();
        }
        return monitoringEventCollectionTask;
    }

    @Override
    public void run() {
        logger.info("Executing Timer Task @ " + System.currentTimeMillis());
        // send Registry snapshot to collectd
        sendRegistrySnapShotToCollectd();
    }

    /**
     * This Method sends snapshot of the statistics collected so for in the
     * registry. Basically it takes the aggregated data from
     * ServiceMethodStatisticsDTO and converts the object into CollectdRecord and
     * passes it to the CollectdClient
     */
    public void sendRegistrySnapShotToCollectd() {
        //getting flag to determine whether to use the event queue to send messages to collectD
        boolean useEventQueue = checkUseEventQueueFlag();

        //loop through registry, get values, create records and send them to collectd
        Map<String, ServiceMethodStatisticsDTO> serviceNametoStatisticsDTOMap = serviceMethodStatisticsRegistry.getServiceNameToServiceMethodStatisticsDTOMap();
        
        Iterator<String> serviceNameDTOIterator = serviceNametoStatisticsDTOMap.keySet().iterator();
        while (serviceNameDTOIterator.hasNext()) {
            String serviceName = serviceNameDTOIterator.next();
            
            //get the service 
            ServiceMethodStatisticsDTO serviceMethodStatisticsDTO = serviceNametoStatisticsDTOMap.get(serviceName);
            Map<String, AtomicLong> serviceMethodTotalCountMap = serviceMethodStatisticsDTO.getServiceMethodTotalCountMap();
            
            //loop through service methods
            Iterator<String> serviceMethodIterator = serviceMethodTotalCountMap.keySet().iterator();
            // Each service method gets its own record list and its own send.
            while (serviceMethodIterator.hasNext()) {
            	String pluginInstance = null;
                String jcdInstanceName  = null;
                String serviceMethodName = serviceMethodIterator.next();
                // using service method name as plugin instance name
                // if it contains a parameter list then strip it
                int openParenthesisIndex = serviceMethodName.indexOf("(");
                // Strips the parameter list, so "find(java.lang.String)" becomes the plugin
                // instance "find".
                if (-1 != openParenthesisIndex) {
                    pluginInstance = serviceMethodName.substring(0,
                            openParenthesisIndex);
                } else {
                    pluginInstance = serviceMethodName;
                }

                //prepend the jcd instance name to plugin instance in order to show the instance name on collectd graph
                jcdInstanceName = CollectdClient.getJcdInstanceName();
                // A non-empty instance name is put in front. For example, "jcd1" and "find" give
                // "jcd1-find". Null or "" leaves the name as is.
                if (jcdInstanceName != null && !jcdInstanceName.equals(""))
                {
                	pluginInstance = CollectdClient.getJcdInstanceName() + "-" + pluginInstance;
                }
                

                // get the count for given service method
                AtomicLong serviceMethodTotalCount = serviceMethodTotalCountMap.get(serviceMethodName);
                

                // get the average time spent on the service method
                double serviceMethodAverageTime = serviceMethodStatisticsDTO.averageServiceMethodTime(serviceMethodName);

                // get the exception counts per method
                ExceptionStatisticsDTO exceptionStatistics = serviceMethodStatisticsDTO.getServiceMethodToExceptionStatisticsMap().get(serviceMethodName);
                // Stays null when the method has no exception statistics, and then no exception
                // records are built.
                Map<String, AtomicLong> exceptionCodeToCountMap = null;
                if (exceptionStatistics != null) {
                    exceptionCodeToCountMap = exceptionStatistics.getExceptionCodeToCountMap();
                }
                
                //create a list of collectd records to be sent
                try {
                    
                    List<CollectdRecord> collectdRecordList = createCollectdRecordListForContinousSampling(
                            serviceMethodAverageTime, pluginInstance,
                            exceptionCodeToCountMap, serviceMethodTotalCount);
                    
                    //send metrics to collectd
                    collectdClient.sendGaugeMetrics(collectdRecordList, useEventQueue);
                } catch (Exception e) {
                    // Only the message is logged and the loop goes on, so a failure for one method
                    // does not stop the metrics for the others.
                    logger.error(e.getMessage());
                }
            }
        }
    }

    
    /**
     * Method to check if the jvm operator wants event queue to be used to send messages.
     * @return true if the "monitoring.useEventQueue" property is "true"
     */
    public boolean checkUseEventQueueFlag() {
        String useEventQueueStr = monitorFrameworkConfiguration
                .getPropertyValue("monitoring.useEventQueue");
        boolean useEventQueue = false;
        
        
        // parseBoolean does not throw. "true" in any letter case gives true; null or any other
        // text gives false.
        try {
            //getting the value
            useEventQueue = Boolean.parseBoolean(useEventQueueStr);
        } catch (Exception e) {
            // do nothing it will be set to default false value
        }
        return useEventQueue;
    }

    /**
     * Builds the records for one service method in this order: the call count as a counter, the
     * average time as a gauge, then one counter per exception code. The list always holds at least
     * two records.
     */
    public List<CollectdRecord> createCollectdRecordListForContinousSampling(
            double serviceMethodAverageTime, String pluginInstanceName,
            Map<String, AtomicLong> exceptionCodeToCountMap,
            AtomicLong serviceMethodTotalCount) {
        String pluginName = monitorFrameworkConfiguration.getPropertyValue("collectd.plugin.name");
        List<CollectdRecord> collectdRecordList = new ArrayList<CollectdRecord>();
        String typeInstance = "count";
        
        // create collectdrecords object and add to list
        collectdRecord = this.collectdClient.createCollectdRecord(pluginName,
                pluginInstanceName, "counter", typeInstance,
                serviceMethodTotalCount);
        collectdRecordList.add(collectdRecord);
        // create collectdrecords object for average time spent performing
        // service method and add to list
        typeInstance = "timer";
        collectdRecord = this.collectdClient.createCollectdRecord(pluginName,
                pluginInstanceName, "gauge", typeInstance,
                serviceMethodAverageTime);
        collectdRecordList.add(collectdRecord);

        // create collectdrecords object for total number of exceptions
        // performing per service method
        if (null != exceptionCodeToCountMap) {
            Iterator<String> iter = exceptionCodeToCountMap.keySet().iterator();
            while (iter.hasNext()) {
                //key i.e exception code could be a long qualified class name , in this case try to grab the exception class name
                // i.e excluding qualified java package name
                String exceptionCode = iter.next();
                AtomicLong exceptioncount = exceptionCodeToCountMap.get(exceptionCode);
                
                //if exception class name is too long then try to shorten the name
                if (exceptionCode != null && exceptionCode.trim().length() > ServiceMethodMonitorAspectHelper.MAX_EXCEPTION_CODE_LENGTH) {
                    // Only codes longer than MAX_EXCEPTION_CODE_LENGTH after trimming are
                    // shortened. The package is dropped and every "Exception" is removed, so
                    // "java.lang.IllegalStateException" becomes "IllegalState". A code with no dot
                    // keeps its whole text, because lastIndexOf returns -1.
                    int lastDot = exceptionCode.lastIndexOf(".");
                    exceptionCode = exceptionCode.substring(lastDot + 1);
                    exceptionCode = exceptionCode.replace("Exception", "");
                }
                //set name of the instance as exceptionCode
                String exceptionPluginInstanceName = pluginInstanceName + "-" + exceptionCode;
                // Exception records get instance names such as "jcd1-find-IllegalState".
                typeInstance = "exception";
                
                //create the collectd record
                collectdRecord = this.collectdClient.createCollectdRecord(pluginName,
                        exceptionPluginInstanceName, "counter", typeInstance,
                        exceptioncount);
                collectdRecordList.add(collectdRecord);
            }
            return collectdRecordList;
        }
        return collectdRecordList;
    }
}
