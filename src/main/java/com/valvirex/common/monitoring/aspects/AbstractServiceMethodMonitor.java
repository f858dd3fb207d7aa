/*
 * Times each join point matched by a concrete aspect's pointcut and passes the service class name,
 * short method signature, any caught exception and elapsed milliseconds to the shared helper. The
 * helper decides whether that exception reaches the caller, so this advice never rethrows it
 * itself.
 */
package com.valvirex.common.monitoring.aspects;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public abstract class AbstractServiceMethodMonitor {

    private Logger                            logger                         = Logger.getLogger(getClass());
    private ServiceMethodMonitorAspectHelper  serviceMethodMonitorAspectHelper = ServiceMethodMonitorAspectHelper.getInstance();

    /**
     * Concrete aspects override this abstract pointcut to choose which methods
     * captureMetricsAround wraps.
     */
    @Pointcut(value = "", argNames = "")
    public abstract void captureMetrics();

    protected Logger getLogger() {
        return logger;
    }

    @Around(value = "captureMetrics()", argNames = "thisJoinPoint")
    public Object captureMetricsAround(ProceedingJoinPoint thisJoinPoint) throws Throwable {
        Object result = null;

        String jointPointName = thisJoinPoint.toString();
        String serviceName = thisJoinPoint.getTarget().getClass().getName();
        String serviceMethodName = thisJoinPoint.getSignature().toShortString();

        Exception caughtException = null;
        long startTime = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
           logger.debug (jointPointName + ": startTime: " + startTime);
        }

        try {
            result = thisJoinPoint.proceed();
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

        // This may rethrow caughtException; when it does not, as for a ClientException, the caller
        // gets the null result instead.
        serviceMethodMonitorAspectHelper.sendStatistics(serviceName, serviceMethodName, caughtException, executionTime);
return result;
    }

}
