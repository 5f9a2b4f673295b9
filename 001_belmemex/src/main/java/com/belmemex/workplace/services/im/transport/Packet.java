/*
 * Packet carries one slice of a bundle's body bytes from an originator GUID to a destination GUID,
 * and is sent as a low-priority control message. The constructor gives each packet a fresh hex id
 * and a creation-time sequence, and the packet keeps the local protocol version in force at that
 * moment. Callers mark each send attempt with doSend, then use timeout and retriesDone to decide
 * whether to resend or to give up after three attempts. Equality and hashing use identity fields
 * only, and PacketSortComparator orders packets by sequence and then by order.
 */
package com.belmemex.workplace.services.im.transport;

import com.belmemex.repository.util.UUID;

import java.util.Comparator;

public class Packet extends ControlMessage {
    private static final long serialVersionUID = -3363892589881877173L;
    private byte[]            body;
    private int               total;
    /**
     * Secondary sort key in PacketSortComparator; together with total it also takes part in equals
     * and hashCode.
     */
    private int               order;
    private String            bundleId;
    private String            packetId;

    /**
     * Transient send state lives only in the local object: deserialization does not run field
     * initializers, so a received copy starts with sent and retries at 0, not -1.
     */
    private transient long    sent               = -1;
    private transient int     retries;

    /**
     * Packet version is equal to protocol version at the moment of the packet
     * creation.
     */
    private short             version            = VersionProtocol.getInstance().getCurrentVersion();

    public static final int   SIZE               = 10 * 1024;
    /**
     * retriesDone turns true once doSend has run this many times.
     */
    public static final int   RETRIES_LIMIT      = 3;

    /**
     * Because packetId is generated here, two packets built from identical arguments are still
     * unequal; the millisecond timestamp becomes the sequence, so packets created later sort after
     * earlier ones.
     */
    public Packet(String originator, String destination, String bundleId,
                  int total, int order, byte[] body, MessageType type) {
        this.originatorGUID = originator;
        this.destinationGUID = destination;
        this.bundleId = bundleId;
        this.body = body;
        this.total = total;
        this.order = order;
        this.type = type;
        setPriority(PRIORITY_LOW);
        this.sequence = System.currentTimeMillis();
        this.packetId = UUID.generateUUIDHex();
    }

    /**
     * Body, sequence, priority, type and send state are ignored; since packetId is new per
     * construction, two packets match only when they share that id, as a deserialized copy does or
     * one given the same id through setPacketId.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Packet other = (Packet) obj;
        if (bundleId == null) {
            if (other.bundleId != null)
                return false;
        } else if (!bundleId.equals(other.bundleId))
            return false;
        if (destinationGUID == null) {
            if (other.destinationGUID != null)
                return false;
        } else if (!destinationGUID.equals(other.destinationGUID))
            return false;
        if (order != other.order)
            return false;
        if (originatorGUID == null) {
            if (other.originatorGUID != null)
                return false;
        } else if (!originatorGUID.equals(other.originatorGUID))
            return false;
        if (packetId == null) {
            if (other.packetId != null)
                return false;
        } else if (!packetId.equals(other.packetId))
            return false;
        if (total != other.total)
            return false;
        if (version != other.version)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return " Originator: " + originatorGUID + " Destination: "
               + destinationGUID + " Bundle ID: " + bundleId + " Total: "
               + total;
    }

    /**
     * Mixes the same seven fields that equals compares, so equal packets hash alike; changing any
     * of them through a setter while the packet sits in a hash-based collection leaves it under
     * its old hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                 + ((bundleId == null) ? 0 : bundleId.hashCode());
        result = prime * result
                 + ((destinationGUID == null) ? 0 : destinationGUID.hashCode());
        result = prime * result + order;
        result = prime * result
                 + ((originatorGUID == null) ? 0 : originatorGUID.hashCode());
        result = prime * result
                 + ((packetId == null) ? 0 : packetId.hashCode());
        result = prime * result + total;
        result = prime * result + version;
        return result;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public String getOriginator() {
        return originatorGUID;
    }

    @Override
    public void setOriginator(String originator) {
        this.originatorGUID = originator;
    }

    @Override
    public String getDestination() {
        return destinationGUID;
    }

    @Override
    public void setDestination(String destination) {
        this.destinationGUID = destination;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    @Override
    public short getVersion() {
        return version;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    /**
     * Stamps the time of this attempt and counts it; it is synchronized with timeout so both see
     * the same send time.
     */
    public synchronized void doSend() {
        sent = System.currentTimeMillis();
        retries++;
    }

    public boolean isSent() {
        return sent != -1;
    }

    /**
     * Milliseconds since the latest doSend, or -1 before the first one; for example, sent at 1000
     * and now 1500 gives 500.
     */
    public synchronized long timeout() {
        if (sent == -1) {
            return -1;
        } else {
            return (System.currentTimeMillis() - sent);
        }
    }

    /**
     * With the limit of 3, this is false after the first and second doSend and true from the third
     * on.
     */
    public boolean retriesDone() {
        if (retries >= RETRIES_LIMIT) {
            return true;
        } else
            return false;
    }

    /**
     * Sorts by ascending sequence, then by ascending order when sequences tie, ignoring type and
     * priority; for sequence 100 with order 2 against sequence 100 with order 1 it returns 1.
     */
    public static class PacketSortComparator implements Comparator<Packet> {

        @Override
        public int compare(Packet p1, Packet p2) {
            if (p1.sequence == p2.sequence) {
                if (p1.order == p2.order) {
                    return 0;
                } else if (p1.order > p2.order) {
                    return 1;
                } else {
                    return -1;
                }
            } else if (p1.sequence > p2.sequence) {
                return 1;
            } else {
                return -1;
            }
        }

    }
}
