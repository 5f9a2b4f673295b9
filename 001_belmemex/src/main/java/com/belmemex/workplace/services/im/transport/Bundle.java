package com.belmemex.workplace.services.im.transport;

import java.util.HashMap;
import java.util.Map;

/**
 * A group of packets that together carry the serialized messages from one originator to one
 * destination. The packets are kept by packet id; packetTotal is the number the complete bundle
 * has.
 */
public abstract class Bundle implements IBundle {

	/**
	 * Packets of the bundle by packet id.
	 */
	protected Map<String, Packet> packets = new HashMap<String, Packet>();

	/**
	 * Number of packets of the complete bundle.
	 */
	protected int packetTotal;

	private String originator;

	private String destination;

	private String bundleId;

	/**
	 * When the bundle was created, in milliseconds.
	 */
	private final long creationTime = System.currentTimeMillis();

	public String getOriginator() {
		return originator;
	}

	public void setOriginator(String originator) {
		this.originator = originator;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getBundleId() {
		return bundleId;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	/**
	 * Returns the packets of the bundle, by packet id; the map itself, not a copy.
	 * 
	 * @return the packets
	 */
	public Map<String, Packet> getPackets() {
		return packets;
	}

	/**
	 * Returns the time since the bundle was created.
	 * 
	 * @return the age in milliseconds
	 */
	public long getBundleAge() {
		return System.currentTimeMillis() - creationTime;
	}
}
