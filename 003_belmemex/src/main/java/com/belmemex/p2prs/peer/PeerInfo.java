/*
 * Holds what one replication peer is known by: an id and a long code hashed from it, plus liveness
 * and availability flags, addresses, timing values, an acknowledgement counter and a replication
 * version. Identity rests on the code alone, since equals and hashCode read nothing else.
 * serialize and valueOf(String) round-trip a subset of fields as seven semicolon-separated values.
 * copy refreshes a local instance from another one.
 */
package com.belmemex.p2prs.peer;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.security.SecurityUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

import net.jxta.document.AdvertisementFactory;
import net.jxta.document.MimeMediaType;
import net.jxta.protocol.PipeAdvertisement;

/**
 * PeerInfo stores information about a certain peer. Two objects are
 * considered equal if their peerCode is equal.
 */
public class PeerInfo implements Serializable {

	/**
	 * Identifies the class during deserialization. If the class structure
	 * changes, update by hand.
	 */
	private static final long serialVersionUID = 5224071166399306300L;

	/**
	 * Acknowledgement counter, reset when the peer becomes unavailable
	 */
	protected int ack = 0;
	/**
	 * The peer ID
	 */
	protected String id = null;

	/**
	 * Boxed code of the peer
	 */
	protected Long lcode = null;

	/**
	 * Indicates if the peer is alive
	 */
	private boolean alive = true;

	/**
	 * Address of the peer
	 */
	protected String address = null;
	/**
	 * Id (code) of the peer
	 */
	protected long code = 0;
	
	/**
	 * Indicates if the peer is available
	 */
	protected boolean available = false;

	/**
	 * Xml pipe advertisement of the server
	 */
	protected String serverAddress = null;
	/**
	 * Set either by resolveHostAddress from the local configuration or when a serialized string is
	 * parsed, and read by serialize.
	 */
	protected InetAddress hostAddress = null;
	protected long connectionTime = DEFAULT_CONNECTION_TIME;
	
	private int replicationVersion = 0;
	
	protected long onLineTime = 0;
	protected long startTime = 0;
	
	/**
	 * A code equal to this marks an empty PeerInfo for isEmpty, such as one built by the no-arg
	 * constructor or by valueOf(0).
	 */
	public static final long NULL_INFO = 0;
	public static final long DUMMY_INFO = -1;
	
	/**
	 * This is both the number of values serialize writes and the split limit in valueOf. Because
	 * of the limit, the last value, the server advertisement XML, may itself contain semicolons.
	 */
	protected static final int SERIALIZED_FIELDS = 7;
	private static final int DEFAULT_CONNECTION_TIME = 30000;

	/**
	 * Leaves id null and code 0; valueOf(long) fills in only the code.
	 */
	protected PeerInfo() {
	}

	public PeerInfo(String id) {
		RSErrMessage.throwNullPointerException(id);
		// The ternary turns an empty id into null, so the same null check rejects both null and
		// empty ids.
		RSErrMessage.throwNullPointerException(id.length() == 0 ? null : id);
		this.id = id;
		// lcode is left unset here; getLCode boxes the code lazily on first use.
		code = SecurityUtils.longHash(id.getBytes());
	}

	public PeerInfo(String id, boolean alive, boolean available) {
		RSErrMessage.throwNullPointerException(id);
		RSErrMessage.throwNullPointerException(id.length() == 0 ? null : id);
		this.id = id;
		this.alive = alive;
		this.available = available;
		code = SecurityUtils.longHash(id.getBytes());
	}

	public PeerInfo(String id, boolean alive, String address, boolean available) {
		RSErrMessage.throwNullPointerException(id);
		RSErrMessage.throwNullPointerException(id.length() == 0 ? null : id);
		this.id = id;
		this.alive = alive;
		this.address = address;
		this.available = available;
		code = SecurityUtils.longHash(id.getBytes());
	}

	/**
	 * Get a PeerInfo object for the specified peer id. All other attributes are
	 * set to null or false. Thus, this is mostly for internal use!!!!!!!!!
	 *
	 * @param peerCode
	 *            Peer ID (code)
	 * @return PeerInfo Data and Peer ID (code)
	 */
	public static final PeerInfo valueOf(long peerCode) {
		PeerInfo peer = new PeerInfo();
		peer.code = peerCode;
		return peer;
	}

	public long getCode() {
		return code;
	}

	/**
	 * Changes the code without touching id, so afterwards code need not equal the hash of id.
	 * lcode is replaced so that the boxed value stays in step.
	 */
	public PeerInfo setCode(long peerCode) {
		this.code = peerCode;
		this.lcode = new Long(peerCode);
		return this;
	}

	public boolean isAvailable() {
		return available;
	}

	public boolean isServerResolved() {
		return this.serverAddress != null;
	}

	/**
	 * Unlike setCode, this derives code from the new id and replaces lcode, keeping the id, the
	 * code and the boxed code consistent.
	 */
	public PeerInfo setId(String id) {
		RSErrMessage.throwNullPointerException(id);
		RSErrMessage.throwNullPointerException(id.length() == 0 ? null : id);
		this.id = id;
		this.code = SecurityUtils.longHash(id.getBytes());
		this.lcode = new Long(code);
		return this;
	}

	public String getId() {
		return id;
	}

	public boolean isAlive() {
		return this.alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	/**
	 * Going unavailable resets the acknowledgement counter to 0, while going available keeps the
	 * current count.
	 */
	public PeerInfo setAvailable(boolean available) {
		if (!available) {
			ack = 0;
			Logger.trace(this, "ACK's been reset: " + ack);
		}
		this.available = available;
		return this;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		RSErrMessage.throwNullPointerException(address);
		Logger.trace(this, "setAddress() of " + address);
		this.address = address;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();

		result.append("adr:").append(this.address).append('|');
		result.append("host:").append(this.hostAddress).append('|');
		result.append("alive:").append(this.alive).append('|');
		result.append(this.code).append('|').append(this.id)
				.append('|');
		result.append(this.available).append('|').append(this.connectionTime)
				.append("\n");
		return result.toString();
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public PeerInfo setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
		return this;
	}

	/**
	 * The cache cannot go stale, because setCode and setId, the only later writers of code, also
	 * replace lcode.
	 */
	public Long getLCode() {
		if (lcode == null)
			lcode = new Long(code);
		return lcode;
	}

	public boolean isEmpty() {
		return NULL_INFO == code;
	}

	public long getConnectionTime() {
		return connectionTime;
	}

	public PeerInfo setConnectionTime(long connectionTime) {
		this.connectionTime = connectionTime;
		return this;
	}

	/**
	 * Builds a multi-line description of this peer for debugging.
	 *
	 * @return StringBuffer
	 */
	public StringBuffer dump() {
		StringBuffer sb = new StringBuffer(256);
		sb.append("\nCODE:  ").append(code).append("\n");
		sb.append("\tID:    ").append(id).append("\n");
		sb.append("\tACK:   ").append(ack).append("\n");
		sb.append("\tALIVE: ").append(alive).append("\n");
		sb.append("\tAVAIL: ").append(available).append("\n");
		sb.append("\tCTIME: ").append(connectionTime).append("\n");
		sb.append("\tPADDR: ").append(address).append("\n");
		String spadr = "null";
		if (hostAddress != null)
			spadr = hostAddress.getHostAddress();
		sb.append("\tHADDR: ").append(spadr).append("\n");
		// serverAddress holds a whole XML pipe advertisement, so only its name is printed.
		String sadr = serverAddress;
		if (serverAddress != null)
			sadr = getServerName(serverAddress);
		sb.append("\tSADDR: ").append(sadr).append("\n");
		return sb;
	}

	/**
	 * Parses the XML as a JXTA pipe advertisement and returns its name, or null when parsing
	 * raises an IOException.
	 */
	public static String getServerName(String xmlDoc) {
		String name = null;
		try {
			StringReader sr = new StringReader(xmlDoc);
			PipeAdvertisement pipe = (PipeAdvertisement) AdvertisementFactory.newAdvertisement(
					MimeMediaType.XMLUTF8, sr);
			name = pipe.getName();
		} catch (IOException e) {
			Logger.error(PeerInfo.class, e);
		}
		return name;
	}

	public InetAddress getHostAddress() {
		// An unresolved address is rejected here, so resolveHostAddress has to run first.
		RSErrMessage.throwNullPointerException(this.hostAddress);
		return hostAddress;
	}

	public InetAddress resolveHostAddress() throws UnknownHostException {
		// The configured host address is looked up only once and cached; later calls return the
		// same instance.
		if (this.hostAddress == null) {
			hostAddress = TLConfigurator.getHostAddress();
		}
		return this.hostAddress;
	}

	public String serialize() {
		StringBuffer sb = new StringBuffer(256);
		sb.append(this.id).append(';');
		sb.append(this.address).append(';');
		sb.append(this.hostAddress.getHostAddress()).append(';');
		sb.append(this.available).append(';');
		sb.append(this.onLineTime).append(';');
		sb.append(this.startTime).append(';');
		sb.append(this.serverAddress);
		return sb.toString();
	}

	public static PeerInfo valueOf(String serializedData) {
		// Fewer than seven parts raise IllegalArgumentException. A malformed number in the fourth
		// or fifth part raises NumberFormatException.
		String[] atts = serializedData.split(";", SERIALIZED_FIELDS);
		if (atts.length != SERIALIZED_FIELDS)
			throw new IllegalArgumentException();
		// The code is recomputed from the id in the first part, so it matches the sender's code
		// only if both sides hash the id the same way.
		PeerInfo peerInfo = new PeerInfo(atts[0]);
		peerInfo.setAddress(atts[1]);
		try {
			peerInfo.hostAddress = InetAddress.getByName(atts[2]);
		} catch (UnknownHostException e) {
			Logger.error(PeerInfo.class, e);
		}
		peerInfo.setAvailable(Boolean.valueOf(atts[3]));
		peerInfo.setOnlineTime(Long.valueOf(atts[4]));
		peerInfo.setStartTime(Long.valueOf(atts[5]));
		peerInfo.setServerAddress("null".equals(atts[6]) ? null : atts[6]);
		peerInfo.dump();
		Logger.trace(PeerInfo.class, "} valueOf()");
		return peerInfo;
	}

	public PeerInfo setOnlineTime(long onlineTime) {
		this.onLineTime = onlineTime;
		return this;
	}

	public long getOnlineTime() {
		return onLineTime;
	}

	public PeerInfo setStartTime(long startTime) {
		this.startTime = startTime;
		return this;
	}

	public long getStartTime() {
		return startTime;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PeerInfo)
			return ((PeerInfo) obj).getCode() == code;
		else
			return super.equals(obj);
	}

	public void copy(PeerInfo peer) {
		// Taking the id through setId recomputes code and lcode, so the source must have a
		// non-empty id.
		setId(peer.id);
		alive = peer.alive;
		address = peer.address;
		startTime = peer.startTime;
		onLineTime = peer.onLineTime;
		hostAddress = peer.hostAddress;
		// Going through setAvailable means that copying an unavailable peer also resets this
		// instance's ack counter, which is otherwise not copied.
		setAvailable(peer.isAvailable());
		serverAddress = peer.serverAddress;
		setReplicationVersion(peer.getReplicationVersion());
		// A source left at the default connection time never overwrites a custom value held here;
		// only non-default values are copied.
		if (peer.connectionTime != DEFAULT_CONNECTION_TIME)
			connectionTime = peer.connectionTime;
	}

	public int getAck() {
		return ack;
	}

	public void incAck() {
		this.ack++;
		// Only increments after the first are logged, so the trace appears from an ack count of 2
		// upward.
		if (this.ack > 1)
			Logger.trace(this, "ACK's INC: " + this.ack);
	}
	
	@Override
	public int hashCode() {
	    // Folds the 64-bit code into an int by XOR-ing its high and low halves, staying consistent
	    // with equals, which also reads only code.
	    return (int) (this.code ^ (this.code >>> 32));
	}

	public int getReplicationVersion() {
		return replicationVersion;
	}

	public void setReplicationVersion(int version) {
		this.replicationVersion = version;
	}
}
