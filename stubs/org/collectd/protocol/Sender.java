/*
 * Stand-in for jcollectd's org.collectd.protocol.Sender, which no package registry serves.
 * Written from its callers in this project (CollectdClient, CollectdUdpSender): only the members they use.
 */
package org.collectd.protocol;

import java.io.IOException;
import java.net.InetAddress;

import org.collectd.api.PluginData;
import org.collectd.api.ValueList;

/**
 * Sends collectd value lists to the servers that were added to it.
 */
public abstract class Sender {

	/**
	 * Adds a server to send to.
	 * 
	 * @param server
	 *            the server, as "host" or "host:port"
	 */
	public abstract void addServer(String server);

	/**
	 * Writes the plugin data to the servers.
	 * 
	 * @param data
	 *            the plugin data
	 * @throws IOException
	 */
	protected abstract void write(PluginData data) throws IOException;

	/**
	 * Hands the value list to {@link #write(PluginData)}; a failure to send is
	 * reported and does not reach the caller.
	 * 
	 * @param values
	 *            the value list
	 */
	public void dispatch(ValueList values) {
		try {
			write(values);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the host (this machine's name) and the time (now, in
	 * milliseconds) that the caller left unset.
	 * 
	 * @param data
	 *            the plugin data
	 * @throws IOException
	 *             when this machine's name cannot be found
	 */
	protected void setDefaults(PluginData data) throws IOException {
		if (data.getHost() == null) {
			data.setHost(InetAddress.getLocalHost().getHostName());
		}
		if (data.getTime() <= 0) {
			data.setTime(System.currentTimeMillis());
		}
	}
}
