package com.valvirex.common.monitoring.collectd;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.collectd.api.PluginData;
import org.collectd.protocol.PacketWriter;
import org.collectd.protocol.UdpSender;

/**
* UDP network sender for CollectD that defaults to the CollectD port and
* logs through log4j.
*/
public class CollectdUdpSender extends UdpSender {

	/**
	 * The log4j logger
	 */
	private Logger logger = Logger.getLogger(CollectdUdpSender.class);

	/**
	 * List of servers to send data to
	 */
	private List<InetSocketAddress> _servers = new ArrayList<InetSocketAddress>();

	/**
	 * Regular socket
	 */
	private DatagramSocket _socket;

	/**
	 * Multicast socket, created on first send to a multicast address
	 */
	private MulticastSocket _mcast;

	/**
	 * The CollectD packet writer
	 */
	private PacketWriter _writer = new PacketWriter();

	/**
	 * Gets the logger to be the class's logger
	 * 
	 * @return the logger
	 */
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Returns the list of servers to send data to
	 * 
	 * @return the list of servers to send data to
	 */
	protected List<InetSocketAddress> getServers() {
		return _servers;
	}

	/**
	 * Returns the CollectD packet writer
	 * 
	 * @return the CollectD packet writer
	 */
	protected PacketWriter getWriter() {
		return _writer;
	}

	/**
	 * Adds a server given as "host" or "host:port"; without a port the default
	 * CollectD port is used.
	 * 
	 * @see org.collectd.protocol.UdpSender#addServer(java.lang.String)
	 */
	@Override
	public void addServer(String server) {
		// Splits at the first colon: "localhost:25826" gives host localhost and port 25826.
		// "localhost" alone takes DEFAULT_PORT, and a non-numeric port throws
		// NumberFormatException.
		int ix = server.indexOf(':');

		String ip;
		int port;

		if (ix == -1) {
			ip = server;
			port = CollectdClient.DEFAULT_PORT;
		} else {
			ip = server.substring(0, ix);
			port = Integer.parseInt(server.substring(ix + 1));
		}

		addServer(new InetSocketAddress(ip, port));
	}

	/**
	 * Adds a server from the given InetSocketAddress
	 * 
	 * @param serverAddress
	 *            the server's address
	 */
	public void addServer(InetSocketAddress serverAddress) {
		// Servers are kept in this class's own list, which send iterates. Duplicates are kept, and
		// each gets its own packet.
		_servers.add(serverAddress);
	}

	/**
	 * Sends plugin data to the CollectD server
	 * 
	 * @throws IOException
	 */
	public void write(PluginData data) throws IOException {
		setDefaults(data);
		getWriter().write(data);

		// The size is taken once, and the same length is passed to send for every server.
		int len = getWriter().getSize();

		if (getWriter().getSize() < 0)
			return;
		send(getWriter().getBytes(), len);

		if (getLogger().isDebugEnabled()) {
			getLogger().debug(
					"void write(PluginData): Sent plugin data: " + data);
		}
	}

	/**
	 * Creates a new regular socket on first usage.
	 * 
	 * @throws SocketException
	 */
	protected DatagramSocket getSocket() throws SocketException {
		// Created on the first unicast send and reused afterwards by this sender.
		if (_socket == null)
			_socket = new DatagramSocket();

		return _socket;
	}

	/**
	 * Creates a new Multicast socket on first usage
	 * 
	 * @throws IOException
	 */
	protected MulticastSocket getMulticastSocket() throws IOException {
		if (_mcast == null) {
			_mcast = new MulticastSocket();
			// A TTL of 1 keeps multicast packets on the local network segment.
			_mcast.setTimeToLive(1);
		}

		return _mcast;
	}

	/**
	 * Iterates over all added servers and sends each packet
	 * 
	 * @throws java.io.IOException
	 */
	protected void send(byte[] buffer, int len) throws IOException {
		// Every server gets the same bytes. Multicast addresses go through the multicast socket,
		// all others through the regular one.
		for (InetSocketAddress address : _servers) {
			DatagramPacket packet = new DatagramPacket(buffer, len, address);

			if (address.getAddress().isMulticastAddress())
				getMulticastSocket().send(packet);
			else {
				getSocket().send(packet);

				// Only unicast sends are logged here.
				if (getLogger().isDebugEnabled()) {
					getLogger().debug(
							"void send(byte[], int): Sent packet: " + packet);
				}
			}
		}
	}
}
