package com.valvirex.common.monitoring.collectd;

import com.valvirex.common.monitoring.configuration.MonitorFrameworkConfiguration;
import com.valvirex.common.monitoring.queue.MonitoringEvent;
import com.valvirex.common.monitoring.queue.MonitoringEventListener;
import com.valvirex.common.monitoring.queue.MonitoringEventQueueProcessor;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.collectd.api.ValueList;
import org.collectd.protocol.Sender;

/**
* CollectdClient the means by which metrics are written to CollectD
*/
public class CollectdClient implements MonitoringEventListener {

	/**
	 * The default hostname or IP address where the metric would be sent
	 */
	public static final String DEFAULT_HOST_OR_IP = "localhost";

	/**
	 * The default port number of where the metric would be sent
	 */
	public static final int DEFAULT_PORT = 25826;

	/**
	 * The maximum length of the plugin related fields like plugin name, plugin
	 * instance, type instance name, and type name. Additional chars will
	 * be truncated.
	 */
	public static final int FIELD_MAX_NAME_LEN = 63;

	/**
	 * The default client side sampling interval in seconds
	 */
	public static final int DEFAULT_INTERVAL = 60;

	/**
	 * The singleton instance
	 */
	private static CollectdClient collectdClient = null;

	/**
	 * The log4j logger
	 */
	private Logger logger = Logger.getLogger(CollectdClient.class);

	/**
	 * The default hostname or IP address where the metric would be sent
	 */
	private String hostOrIP = DEFAULT_HOST_OR_IP;

	/**
	 * The port of where the metric would be sent
	 */
	private int port = DEFAULT_PORT;

	/**
	 * Gets the host or the IP address to connect to in order to send the
	 * metrics
	 * 
	 * @return the host or the IP address to connect to in order to send the
	 *         metrics
	 */
	public String getHostOrIP() {
		return hostOrIP;
	}

	/**
	 * Sets the host or the IP address to connect to in order to send the
	 * metrics
	 * 
	 * @param hostOrIP
	 *            the host or the IP address to connect to in order to send the
	 *            metrics
	 */
	public void setHostOrIP(String hostOrIP) {
		this.hostOrIP = hostOrIP;
	}

	/**
	 * Gets the port to connect to in order to send the metrics
	 * 
	 * @return the port to connect to in order to send the metrics
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Sets the port to connect to in order to send the metrics
	 * 
	 * @param port
	 *            the port of where the metric would be sent
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Gets the client side sampling interval in seconds, read from the
	 * "collectd.samplingInterval" property.
	 * 
	 * @return interval client side sampling interval in seconds.
	 */
	public int getInterval() {
		MonitorFrameworkConfiguration monitorFrameworkConfiguration = MonitorFrameworkConfiguration
				.getInstance();

		// Configuration is read again on every call, and sendGaugeMetrics calls this once per
		// record.
		String intervalStr = monitorFrameworkConfiguration
				.getPropertyValue("collectd.samplingInterval");
		// A missing or non-numeric value gives 60. There is no range check, so 0 or negative
		// values pass through.
		int interval = DEFAULT_INTERVAL;
		if (intervalStr != null) {
			try {
				interval = Integer.parseInt(intervalStr);
			} catch (NumberFormatException ignored) {
				// Ignore this and just keep on the default interval
			}
		}
		return interval;
	}

	/**
	 * Private constructor; use getInstance()
	 */
	private CollectdClient() {
	}

	/**
	 * Gets the singleton CollectdClient instance, and initializes along the
	 * way, if needed
	 * 
	 * @return the singleton CollectdClient instance
	 */
	public static CollectdClient getInstance() {
		// Built lazily on the first call. Host and port are read from configuration only then, so
		// later property changes do not reach the existing instance.
		if (collectdClient == null) {
			collectdClient = new CollectdClient();

			MonitorFrameworkConfiguration monitorFrameworkConfiguration = MonitorFrameworkConfiguration
					.getInstance();

			String hostOrIp = monitorFrameworkConfiguration
					.getPropertyValue("collectd.hostOrIp");
			// A blank or missing property keeps the default host, localhost.
			if (hostOrIp != null && hostOrIp.trim().length() > 0) {
				collectdClient.setHostOrIP(hostOrIp);
			}

			String port = monitorFrameworkConfiguration
					.getPropertyValue("collectd.port");
			if (port != null && port.trim().length() > 0) {
				// Unlike the interval, a non-numeric port is not caught. NumberFormatException
				// leaves getInstance after the instance is already stored, so a later call returns
				// it with the default port and no listener registration.
				collectdClient.setPort(Integer.parseInt(port));
			}

			// Registered once, on creation, as the listener for events queued by
			// sendGaugeMetrics(list, true).
			MonitoringEventQueueProcessor
					.getInstance()
					.registerMonitorEventListener(collectdClient);
		}
		return collectdClient;
	}

	/**
	 * Gets the logger to be the class's logger
	 * 
	 * @return the logger
	 */
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Returns the jcd.instance system property.
	 * 
	 * @return the jcd instance name, or empty string if it is not set.
	 */
	public static String getJcdInstanceName() {
		String jcdInstanceName = System.getProperty("jcd.instance");
		if (jcdInstanceName == null) {
			jcdInstanceName = "";
		}
		return jcdInstanceName;
	}

	/**
	 * Creates a new instance of CollectdRecord with a single data point.
	 * 
	 * @param pluginName
	 *            the collectd plugin name, for example: demoMetricCollectd
	 * @param pluginInstanceName
	 *            the instance of the plugin, for example: MyPlugin. This cannot
	 *            be null or empty.
	 * @param type
	 *            the type of the record, for example: counter
	 * @param typeInstance
	 *            the instance under the type, for example: gcCountTypeInstance
	 * @param value
	 *            the value of the metric; example: 10.520
	 * @return the collectd record
	 */
	public CollectdRecord createCollectdRecord(String pluginName,
			String pluginInstanceName, String type, String typeInstance,
			Number value) {
		// Blank means empty after trim, so "  " is rejected the same as null.
		if (pluginName == null || pluginName.trim().length() == 0) {
			throw new IllegalArgumentException(
					"The plugin cannot be empty or null");
		}

		if (pluginInstanceName == null || pluginInstanceName.trim().length() == 0) {
			throw new IllegalArgumentException(
					"The dataPointContext cannot be empty or null");
		}

		if (type == null || type.trim().length() == 0) {
			throw new IllegalArgumentException("The type cannot be empty or null");
		}

		if (typeInstance == null || typeInstance.trim().length() == 0) {
			throw new IllegalArgumentException(
					"The typeInstance cannot be empty or null");
		}

		if (value == null) {
			throw new IllegalArgumentException("The value cannot be null");
		}

		CollectdRecord collectdRecord = new CollectdRecord();
		// originalName keeps the uncut text for the warning in each block below.
		String originalName = pluginName;

		// The length test uses the trimmed name, but the cut is taken from the untrimmed one and
		// trimmed again. Example: with 70 characters and a space at index 62, the first 63 are
		// kept and become 62 after the trailing trim.
		if (pluginName != null && pluginName.trim().length() > FIELD_MAX_NAME_LEN) {
			String modifiedField = pluginName.substring(0, FIELD_MAX_NAME_LEN)
					.trim();

			if (getLogger().isEnabledFor(Priority.WARN)) {
				getLogger()
						.warn("CollectdRecord createCollectdRecord(String,String,String,String,Number): The plugin name got truncated from "
								+ originalName + " to " + modifiedField);
			}

			pluginName = modifiedField;
		}
		// Names of 63 characters or fewer after trim are stored as given, surrounding whitespace
		// included.
		collectdRecord.setPluginName(pluginName);

		originalName = pluginInstanceName;
		if (pluginInstanceName != null && pluginInstanceName.trim().length() > FIELD_MAX_NAME_LEN) {
			String modifiedField = pluginInstanceName.substring(0, FIELD_MAX_NAME_LEN)
					.trim();

			if (getLogger().isEnabledFor(Priority.WARN)) {
				getLogger()
						.warn("CollectdRecord createCollectdRecord(String,String,String,String,Number): The pluginInstanceName got truncated from "
								+ originalName + " to " + modifiedField);
			}

			pluginInstanceName = modifiedField;
		}
		collectdRecord.setPluginInstanceName(pluginInstanceName);

		originalName = typeInstance;
		if (typeInstance != null && typeInstance.trim().length() > FIELD_MAX_NAME_LEN) {
			String modifiedField = typeInstance.substring(0, FIELD_MAX_NAME_LEN)
					.trim();

			if (getLogger().isEnabledFor(Priority.WARN)) {
				getLogger()
						.warn("CollectdRecord createCollectdRecord(String,String,String,String,Number): The typeInstance got truncated from "
								+ originalName + " to " + modifiedField);
			}

			typeInstance = modifiedField;
		}
		collectdRecord.setTypeInstanceName(typeInstance);

		originalName = type;
		if (type != null && type.trim().length() > FIELD_MAX_NAME_LEN) {
			String modifiedField = type.substring(0, FIELD_MAX_NAME_LEN).trim();

			if (getLogger().isEnabledFor(Priority.WARN)) {
				getLogger()
						.warn("CollectdRecord createCollectdRecord(String,String,String,String,Number): The typeInstance got truncated from "
								+ originalName + " to " + modifiedField);
			}

			type = modifiedField;
		}
		// This replaces the record's gauge default, so the type is always the one the caller
		// passed.
		collectdRecord.setTypeName(type);

		collectdRecord.setValue(value);

		return collectdRecord;
	}

	/**
	 * Sends the metrics to the CollectD server, either directly or through
	 * the monitoring event queue.
	 * 
	 * @param collectdRecordList
	 *            the list of collectd records to add.
	 * @param useQueue
	 *            boolean flag used to indicate whether to use a queue or not.
	 */
	public void sendGaugeMetrics(List<CollectdRecord> collectdRecordList,
			boolean useQueue) {
		// Null or empty lists are dropped before either path, so nothing is queued for them.
		if (collectdRecordList == null || collectdRecordList.size() == 0) {
			return;
		}

		if (!useQueue) {
			sendGaugeMetrics(collectdRecordList);
			return;
		}

		MonitoringEventQueueProcessor monitoringEventQueueProcessor = MonitoringEventQueueProcessor
				.getInstance();

		MonitoringEvent monitoringEvent = new MonitoringEvent();
		// The event carries the whole list, and processEvent casts it back to
		// List<CollectdRecord>.
		monitoringEvent.setEventRecord(collectdRecordList);

		monitoringEventQueueProcessor.addToQueue(monitoringEvent);
	}

	/**
	 * Sends the metrics to the CollectD server via UDP using the configured
	 * host and port.
	 * 
	 * @param collectdRecordList
	 *            the list of collectd records to add.
	 */
	public void sendGaugeMetrics(List<CollectdRecord> collectdRecordList) {
		if (collectdRecordList == null || collectdRecordList.size() == 0) {
			return;
		}

		// A new sender is built per call, so host and port changes take effect on the next send.
		// Its sockets are created lazily inside it.
		Sender _sender = new CollectdUdpSender();
		// Builds "host:port", which CollectdUdpSender.addServer splits at the first colon.
		_sender.addServer(getHostOrIP() + ":" + getPort());

		CollectdRecord collectdRecord = null;

		for (int i = 0; i < collectdRecordList.size(); i++) {
			collectdRecord = collectdRecordList.get(i);

			ValueList vl = new ValueList();
			// Each record re-reads the interval from configuration.
			vl.setInterval(getInterval());
			// Host is left null here; CollectdUdpSender.write calls setDefaults on the data before
			// encoding it.
			vl.setHost(null);
			vl.setPlugin(collectdRecord.getPluginName());
			vl.setPluginInstance(collectdRecord.getPluginInstanceName());
			vl.setType(collectdRecord.getTypeName());
			vl.setTypeInstance(collectdRecord.getTypeInstanceName());
			// One value per ValueList, so each record is dispatched on its own.
			vl.addValue(collectdRecord.getValue());

			_sender.dispatch(vl);

			if (getLogger().isDebugEnabled()) {
				getLogger().debug(
						"void sendGaugeMetrics(List<CollectdRecord>): Dispatched to "
								+ getHostOrIP() + ":" + getPort()
								+ " via UDP ValueList: " + vl);
			}

			if (getLogger().isDebugEnabled()) {
				getLogger().debug(
						"void sendGaugeMetrics(List<CollectdRecord>): vl.getInterval(): " + vl.getInterval());
				getLogger().debug(
						"void sendGaugeMetrics(List<CollectdRecord>): vl.getPlugin(): " + vl.getPlugin());
				getLogger().debug(
						"void sendGaugeMetrics(List<CollectdRecord>): vl.getPluginInstance(): " + vl.getPluginInstance());
				getLogger().debug(
						"void sendGaugeMetrics(List<CollectdRecord>): vl.getType(): " + vl.getType());
				getLogger().debug(
						"void sendGaugeMetrics(List<CollectdRecord>): vl.getTypeInstance(): " + vl.getTypeInstance());
				getLogger().debug(
						"void sendGaugeMetrics(List<CollectdRecord>): vl.getHost(): " + vl.getHost());
				getLogger().debug(
						"void sendGaugeMetrics(List<CollectdRecord>): vl.getSource(): " + vl.getSource());
			}
		}
	}

	/**
	 * Processes a single monitoring event. This method is called when the queue
	 * receives an event for processing.
	 * 
	 * @param monitoringEvent
	 *            the monitoring event.
	 */
	public void processEvent(MonitoringEvent monitoringEvent) {
		// This cast is unchecked. A non-List record fails here with ClassCastException, while a
		// list of other element types fails only when sendGaugeMetrics reads an element.
		@SuppressWarnings("unchecked")
		List<CollectdRecord> collectdRecordList = (List<CollectdRecord>) monitoringEvent
				.getEventRecord();
		sendGaugeMetrics(collectdRecordList);
	}
}
