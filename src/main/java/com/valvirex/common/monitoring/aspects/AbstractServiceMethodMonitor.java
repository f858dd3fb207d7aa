package com.valvirex.common.monitoring.aspects;

import org.apache.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;

@Aspect
public abstract class AbstractServiceMethodMonitor {

    private Logger                            logger                         = Logger.getLogger(getClass());
    private ServiceMethodMonitorAspectHelper  serviceMethodMonitorAspectHelper = ServiceMethodMonitorAspectHelper.getInstance();

    @Pointcut(value = "", argNames = "")
    public abstract void captureMetrics();

    protected Logger getLogger() {
        return logger;
    }

    @Around(value = "captureMetrics()", argNames = "aroundClosure")
    public Object captureMetricsAround(AroundClosure aroundClosure, JoinPoint thisJoinPoint) throws Throwable {
        Object result = null;

        String jointPointName = thisJoinPoint.toString();
        String serviceName = thisJoinPoint.getTarget().getClass().getName();
        String serviceMethodName = thisJoinPoint.getSignature().toShortString();
        thisJoinPoint.getSignature().toShortString();

        Exception caughtException = null;
        long startTime = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
           logger.debug (jointPointName + ": startTime: " + startTime);
        }

        try {
            result = proceedWithClosure(aroundClosure);
        } catch (Exception e) {
            caughtException = e;
           if (logger.isDebugEnabled()) {
              logger.debug(jointPointName + ": Exception caught: " + e.getMessage()); 
           }
        }

        long endTime = System.currentTimeMillis();
        long executionTime = endTime - startTime;
       if (logger.isDebugEnabled()) {
          logger.debug(jointPointName + ": Execution time: " + executionTime);
       }

        serviceMethodMonitorAspectHelper.sendStatistics(serviceName, serviceMethodName, caughtException, executionTime);
return result;
    }

    /**
     * Proceeds with the advised join point through the given closure.
     * 
     * @param closure
     * @return the result of the advised join point
     * @throws Throwable
     */
    static Object proceedWithClosure(AroundClosure closure) throws Throwable {
        return closure.run(new Object[0]);

    }

}
