package com.valvirex.common.monitoring.collectd;

/**
 * CollectdRecord, a DTO for an individual CollectD metric.
 * 
 */
public class CollectdRecord {

	/**
	 * The default type name, which would be used to indicate a gauge metric
	 * type.
	 */
	public static final String GAUGE_METRIC_TYPE = "gauge";

	/**
	 * The counter metric type.
	 */
	public static final String COUNTER_METRIC_TYPE = "counter";

	/**
	 * The default record delimiter.
	 */
	public static final String DEFAULT_RECORD_DELIMITER = "/";

	/**
	 * Constructs a CollectD record. This is a DTO that is used to group the
	 * metadata related to the CollectD record.
	 */
	public CollectdRecord() {
	}

	/**
	 * The name of the plugin.
	 */
	private String pluginName;

	/**
	 * The instance name of the plugin.
	 */
	private String pluginInstanceName;

	/**
	 * The instance name under the type.
	 */
	private String typeInstanceName;

	/**
	 * The collectd type, e.g., gauge, counter, or others
	 */
	private String typeName = GAUGE_METRIC_TYPE;

	/**
	 * The value of the metric.
	 */
	private Number value;

	/**
	 * Gets the plugin name
	 * 
	 * @return the plugin name
	 */
	public String getPluginName() {
		return pluginName;
	}

	/**
	 * Sets the plugin name
	 * 
	 * @param pluginName
	 *            the plugin name to set
	 */
	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	/**
	 * Gets the instance name of the plugin.
	 * 
	 * @return the pluginInstanceName the instance name of the plugin.
	 */
	public String getPluginInstanceName() {
		return pluginInstanceName;
	}

	/**
	 * Sets the instance name of the plugin.
	 * 
	 * @param pluginInstanceName
	 *            the pluginInstanceName to set
	 */
	public void setPluginInstanceName(String pluginInstanceName) {
		this.pluginInstanceName = pluginInstanceName;
	}

	/**
	 * Gets the instance name under the type.
	 * 
	 * @return the typeInstanceName the instance name under the type.
	 */
	public String getTypeInstanceName() {
		return typeInstanceName;
	}

	/**
	 * Sets the instance name under the type.
	 * 
	 * @param typeInstanceName
	 *            the typeInstanceName to set
	 */
	public void setTypeInstanceName(String typeInstanceName) {
		this.typeInstanceName = typeInstanceName;
	}

	/**
	 * Gets the type name for the metric, e.g., gauge, counter, or others
	 * 
	 * @return the typeName the type name for the metric, e.g., gauge,
	 *         counter, or others
	 */
	public String getTypeName() {
		// Returns "gauge" unless setTypeName was called, and null if it was called with null.
		return typeName;
	}

	/**
	 * Sets the type name for the metric, e.g., gauge, counter, or others
	 * 
	 * @param typeName
	 *            the typeName to set
	 */
	public void setTypeName(String typeName) {
		// No validation here. Blank or over-long names are rejected or cut only by
		// CollectdClient.createCollectdRecord.
		this.typeName = typeName;
	}

	/**
	 * Gets the value of the metric.
	 * 
	 * @return the value of the metric.
	 */
	public Number getValue() {
		return value;
	}

	/**
	 * Sets the value of the metric.
	 * 
	 * @param value
	 *            the value of the metric.
	 */
	public void setValue(Number value) {
		// Null is accepted here, though createCollectdRecord rejects it before calling this.
		this.value = value;
	}

	/**
	 * Generates a string based on the properties of this object.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Built from the getters, so a subclass overriding them changes this text too.
		return "CollectdRecord [getPluginName()=" + getPluginName()
				+ ", getPluginInstanceName()=" + getPluginInstanceName()
				+ ", getTypeInstanceName()=" + getTypeInstanceName()
				+ ", getTypeName()=" + getTypeName() + ", getValue()="
				+ getValue() + "]";
	}

}
