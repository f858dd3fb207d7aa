/*
 * Stand-in for jcollectd's org.collectd.protocol.PacketWriter, which no package registry serves.
 * Written from its caller in this project (CollectdUdpSender): it encodes one value list as one datagram of
 * collectd's binary network protocol.
 */
package org.collectd.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.collectd.api.DataSource;
import org.collectd.api.PluginData;
import org.collectd.api.ValueList;

/**
 * Writes plugin data as a packet of collectd's binary network protocol.
 */
public class PacketWriter {

	private static final int TYPE_HOST = 0x0000;
	private static final int TYPE_TIME = 0x0001;
	private static final int TYPE_PLUGIN = 0x0002;
	private static final int TYPE_PLUGIN_INSTANCE = 0x0003;
	private static final int TYPE_TYPE = 0x0004;
	private static final int TYPE_TYPE_INSTANCE = 0x0005;
	private static final int TYPE_VALUES = 0x0006;
	private static final int TYPE_INTERVAL = 0x0007;

	/**
	 * The packet written last
	 */
	private ByteArrayOutputStream _buffer = new ByteArrayOutputStream();

	/**
	 * Writes the plugin data as a new packet, replacing the one written before.
	 * 
	 * @param data
	 *            the plugin data; a {@link ValueList} also gets its interval
	 *            (seconds) and values
	 * @throws IOException
	 */
	public void write(PluginData data) throws IOException {
		_buffer.reset();
		DataOutputStream out = new DataOutputStream(_buffer);

		writeString(out, TYPE_HOST, data.getHost());
		writeNumber(out, TYPE_TIME, data.getTime() / 1000);
		writeString(out, TYPE_PLUGIN, data.getPlugin());
		writeString(out, TYPE_PLUGIN_INSTANCE, data.getPluginInstance());
		writeString(out, TYPE_TYPE, data.getType());
		writeString(out, TYPE_TYPE_INSTANCE, data.getTypeInstance());

		if (data instanceof ValueList) {
			ValueList vl = (ValueList) data;
			writeNumber(out, TYPE_INTERVAL, vl.getInterval());
			writeValues(out, dataSourceType(vl.getType()), vl.getValues());
		}
		out.flush();
	}

	/**
	 * Gets the size of the packet
	 * 
	 * @return the number of bytes of the packet
	 */
	public int getSize() {
		return _buffer.size();
	}

	/**
	 * Gets the packet
	 * 
	 * @return the bytes of the packet
	 */
	public byte[] getBytes() {
		return _buffer.toByteArray();
	}

	/**
	 * The data-source type that collectd's types.db gives a type: the
	 * "counter" type counts, the others used here are gauges.
	 */
	private static int dataSourceType(String type) {
		return "counter".equals(type) ? DataSource.TYPE_COUNTER : DataSource.TYPE_GAUGE;
	}

	private static void writeString(DataOutputStream out, int partType, String value) throws IOException {
		if (value == null) {
			return;
		}
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.writeShort(partType);
		out.writeShort(4 + bytes.length + 1);
		out.write(bytes);
		out.writeByte(0);
	}

	private static void writeNumber(DataOutputStream out, int partType, long value) throws IOException {
		out.writeShort(partType);
		out.writeShort(12);
		out.writeLong(value);
	}

	private static void writeValues(DataOutputStream out, int dataSourceType, List<Number> values)
			throws IOException {
		out.writeShort(TYPE_VALUES);
		out.writeShort(6 + 9 * values.size());
		out.writeShort(values.size());
		for (int i = 0; i < values.size(); i++) {
			out.writeByte(dataSourceType);
		}
		for (Number value : values) {
			if (dataSourceType == DataSource.TYPE_GAUGE) {
				// gauges go in little-endian byte order
				out.writeLong(Long.reverseBytes(Double.doubleToLongBits(value.doubleValue())));
			} else {
				out.writeLong(value.longValue());
			}
		}
	}
}
