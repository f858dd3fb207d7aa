/*
 * Stand-in for jcollectd's org.collectd.protocol.UdpSender, which no package registry serves.
 * The project's CollectdUdpSender extends it and does the UDP sending itself.
 */
package org.collectd.protocol;

/**
 * A {@link Sender} that sends over UDP.
 */
public abstract class UdpSender extends Sender {
}
