package com.valvirex.common.monitoring.queue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The MonitoringEventQueueProcessor is a singleton that maintains an in-memory blocking queue and a thread pool. 
 * The application services pushes application transaction records into the queue for further processing. 
 * The thread pool is primarily responsible for consuming the transaction records in the queue and pushing it 
 * to the registered event listeners.
 * 
*/
public class MonitoringEventQueueProcessor implements Runnable {

    private static MonitoringEventQueueProcessor monitoringEventQueueProcessor = null;
    public static final int DEFAULT_EVENT_QUEUE_SIZE = 10000;
    public static final int DEFAULT_THREAD_POOL_SIZE = 5;
	
	/**
	 * Read once by getInstance to size the queue; changing it later only moves the capacity check
	 * in addToQueue, not the real queue capacity.
	 */
	private int eventQueueSize = DEFAULT_EVENT_QUEUE_SIZE;
	private int threadPoolSize = DEFAULT_THREAD_POOL_SIZE; // 5 threads

	/**
	 * Both this queue and the pool below are replaced in getInstance by ones sized from
	 * eventQueueSize and threadPoolSize.
	 */
	private BlockingQueue<MonitoringEvent> monitoringEventQueue = new ArrayBlockingQueue<MonitoringEvent>(DEFAULT_EVENT_QUEUE_SIZE);
	private ExecutorService monitoringEventProcessingThreadPool = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
	private List<MonitoringEventListener> monitoringEventListenerList = new ArrayList<MonitoringEventListener>();
    
	private MonitoringEventQueueProcessor() { 
		// singleton
	}
	
	/**
	 * The queue is created before the pool because pool workers start blocking on take as soon as
	 * they are submitted.
	 */
	public static MonitoringEventQueueProcessor getInstance() {
		if (monitoringEventQueueProcessor == null) {
			monitoringEventQueueProcessor = new MonitoringEventQueueProcessor();
		
			monitoringEventQueueProcessor.createMonitoringEventQueue(monitoringEventQueueProcessor.getEventQueueSize());
			monitoringEventQueueProcessor.createMonitoringEventConsumerThreadPool(monitoringEventQueueProcessor.getThreadPoolSize());
		}
		
		return monitoringEventQueueProcessor;
	}

    //////////////////////////////////////
    // Property Methods                 //
    //////////////////////////////////////

    protected int getEventQueueSize() {
        return eventQueueSize;
    }

    protected void setEventQueueSize(int eventQueueSize) {
        this.eventQueueSize = eventQueueSize;
    }

    protected int getThreadPoolSize() {
        return threadPoolSize;
    }

    protected void setThreadPoolSize(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    protected ExecutorService getMonitoringEventProcessingThreadPool() {
        return monitoringEventProcessingThreadPool;
    }

    protected void setMonitoringEventProcessingThreadPool(ExecutorService monitoringEventProcessingThreadPool) {
        this.monitoringEventProcessingThreadPool = monitoringEventProcessingThreadPool;
    }

    protected BlockingQueue<MonitoringEvent> getMonitoringEventQueue() {
        return monitoringEventQueue;
    }

    protected void setMonitoringEventQueue(BlockingQueue<MonitoringEvent> monitoringEventQueue) {
        this.monitoringEventQueue = monitoringEventQueue;
    }

    protected List<MonitoringEventListener> getMonitoringEventListenerList() {
        return monitoringEventListenerList;
    }

    protected void setMonitoringEventListenerList(List<MonitoringEventListener> monitoringEventListenerList) {
        this.monitoringEventListenerList = monitoringEventListenerList;
    }

    //////////////////////////////////////
	// Initialization Methods           //
	//////////////////////////////////////
	
	protected void createMonitoringEventQueue(int eventQueueSize) {
		setMonitoringEventQueue(new ArrayBlockingQueue<MonitoringEvent>(eventQueueSize));
	}
	
	protected void createMonitoringEventConsumerThreadPool(int threadPoolSize) {
		
		// create a thread pool
		ExecutorService monitoringEventProcessingThreadPool = Executors.newFixedThreadPool(threadPoolSize);
		setMonitoringEventProcessingThreadPool(monitoringEventProcessingThreadPool);
		
		// execute the thread pool
		for (int i = 0; i < threadPoolSize; i++) {
			// Every worker runs this same Runnable, so all of them compete on one queue and each
			// event is delivered by exactly one worker.
			monitoringEventProcessingThreadPool.execute(this);
		}
	}
	
	//////////////////////////////////////
	// Main Methods                     //
	//////////////////////////////////////
	
	/**
	 * addToQueue adds the monitoring event to the queue if the queue is not full. If the queue is full, the
	 * monitoring event is dropped to prevent blocking on the monitoring event queue.
	 *  
	 * @param monitoringEvent
	 */
	public void addToQueue(MonitoringEvent monitoringEvent) {
		// Checking size first keeps callers from blocking; with the default settings the limit is
		// 10000 events.
		if (getMonitoringEventQueue().size() < getEventQueueSize()) {
			getMonitoringEventQueue().add(monitoringEvent);
		}
	}
	
	/**
	 * addToQueue adds the monitoring events to the queue if the queue is not full. If the queue is full, the
	 * monitoring events are dropped to prevent blocking on the monitoring event queue.
	 * 
	 * @param monitoringEventList {@code List<MonitoringEvent>} - batch of MonitoringEvents
	 */
	public void addToQueue(List<MonitoringEvent> monitoringEventList) {
		// Capacity is checked once for the whole batch; offer then silently drops whatever no
		// longer fits, so with 9998 queued a batch of 5 keeps only 2.
		if (getMonitoringEventQueue().size() < getEventQueueSize()) {
		
			for (MonitoringEvent monitoringEvent : monitoringEventList) {
				getMonitoringEventQueue().offer(monitoringEvent);
			}
		}
	}
	
	public void registerMonitorEventListener(MonitoringEventListener monitoringEventListener) {
		// Null listeners are ignored so the dispatch loop never calls into null.
		if (monitoringEventListener != null) {
			getMonitoringEventListenerList().add(monitoringEventListener);
		}
	}
	
	/**
	 * Runs on each pool thread until the pool is shut down, handing every event to all registered
	 * listeners.
	 */
	protected void processMonitoringEvents() {
		
		MonitoringEvent monitoringEvent = null;
		MonitoringEventListener monitoringEventListener = null;
		
		while (getMonitoringEventProcessingThreadPool().isShutdown() == false) {
			try {
				// take blocks until an event arrives and never returns null, so this loop only
				// ends when the thread is interrupted.
				while ((monitoringEvent = getMonitoringEventQueue().take()) != null) {
					// The list is read by index on every event, so listeners registered later are
					// picked up; they run in registration order on this worker's thread.
					for (int i=0; i < getMonitoringEventListenerList().size(); i++) {
						monitoringEventListener = getMonitoringEventListenerList().get(i);
						try {
							monitoringEventListener.processEvent(monitoringEvent);
						} catch (RuntimeException runtimeException) {
							// a failing listener must not end this consumer
						}
					}
				}
			} catch (InterruptedException interruptedException) {
				// the outer loop exits once the thread pool has been shut down
			}
		}
	}
	
	public void shutdownService() {
		// Clearing first discards pending events instead of letting workers deliver them during
		// shutdown.
		getMonitoringEventQueue().clear();
		// shutdownNow interrupts the workers blocked in take; the isShutdown check then ends their
		// loops.
		getMonitoringEventProcessingThreadPool().shutdownNow();
	}
	
	public void run() {
		processMonitoringEvents();
	}
}
