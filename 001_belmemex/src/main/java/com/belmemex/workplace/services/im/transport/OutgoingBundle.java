/*
 * Collects GlobalMessages for one originator and destination up to a size budget. It then
 * serializes the whole list at once and cuts the bytes into Packets of Packet.SIZE, keyed by
 * packet id. Confirmed packets are removed from that map, so an empty map after createPackets
 * means every packet was acknowledged. Bundles are built through createOutcomingBundle, whose id
 * joins originator, destination and the current time in milliseconds.
 */
package com.belmemex.workplace.services.im.transport;

import com.belmemex.p2ptl.querypipe.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OutgoingBundle extends Bundle {

    /**
     * Budget of 256 * 1024 = 262144, compared with the running sum of the serialized sizes of
     * added messages.
     */
    private static final int SIZE = 256 * 1024;

    private List<GlobalMessage> gMessages = new ArrayList<GlobalMessage>();

    /**
     * Sum of the sizes of accepted messages; it is set to SIZE once a message is refused, and
     * isFeeded checks for exactly that value.
     */
    private int tempSize = 0;

    private MessageType type;
    private String peerId;
    private String originatorPeerId;

	public String getOriginatorPeerId() {
		return originatorPeerId;
	}

	public void setOriginatorPeerId(String originatorPeerId) {
		this.originatorPeerId = originatorPeerId;
	}

	public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public boolean isFeeded() {
        return !(tempSize != SIZE);
    }

    /**
     * Accepts a message only while the total stays strictly below SIZE. From 262000, a message of
     * size 200 gives 262200 and is refused. A serialization IOException is printed and the message
     * refused.
     */
    public boolean addToBundle(GlobalMessage msg) {
        try {
            int messageSize = Util.bytesNumber(Util.serialize(msg));
            int currentSize = tempSize + messageSize;
            if (currentSize < SIZE) {
                tempSize = currentSize;
                gMessages.add(msg);
                return true;
            } else {
                tempSize = SIZE;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets type Pending on each message in place and returns the same list.
     */
    public static List<GlobalMessage> markAsPending(List<GlobalMessage> messages) {
        for (GlobalMessage g : messages) {
            g.setType(MessageType.Pending);
        }
        return messages;
    }

    private Map<String, Packet> pack(List<GlobalMessage> messages) {
        try {
            return feedBundle(Util.serialize(messages));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // On an IOException the trace is printed and the current packet map is returned unchanged.
        return packets;
    }

    private Map<String, Packet> feedBundle(byte[] bytes) {
        packetTotal = calculatePacketTotal(bytes);
        // If Packet.SIZE were 1000, 2500 bytes would give 3 packets of 1000, 1000 and 500 bytes,
        // copied from offsets 0, 1000 and 2000. An exact multiple leaves a remainder of 0, so
        // every packet is full-sized.
        int packetSize_last = bytes.length % Packet.SIZE;
        // Input shorter than one packet becomes a single packet of its own length.
        int packetSize = Math.min(bytes.length, Packet.SIZE);
        // Drops packets from an earlier pack before rebuilding.
        packets.clear();
        Packet p = null;

        for (int i = 0; i < packetTotal; i++) {

            if (i == packetTotal - 1 && packetSize_last > 0) packetSize = packetSize_last;

            byte packetBody[] = new byte[packetSize];
            System.arraycopy(bytes, i * Packet.SIZE, packetBody, 0, packetBody.length);

            p = new Packet(getOriginator(), getDestination(), getBundleId(),
                    packetTotal, i, packetBody, type);

            p.setDestinationPeerId(peerId);
			p.setOriginatorPeerId(originatorPeerId);

            packets.put(p.getPacketId(), p);
        }

        return packets;
    }

    /**
     * Ceiling division of the byte count by Packet.SIZE.
     */
    private int calculatePacketTotal(byte[] bytes) {
        int add1 = (bytes.length % Packet.SIZE) > 0 ? 1 : 0;
        return bytes.length / Packet.SIZE + add1;
    }

    public OutgoingBundle createOutcomingBundle(String originator, String destination, MessageType type) {
        OutgoingBundle bundle = new OutgoingBundle();
        bundle.setOriginator(originator);
        bundle.setDestination(destination);
        bundle.setBundleId(originator + "_" + destination + "_" + System.currentTimeMillis());
        bundle.type = type;
        return bundle;
    }

    public Map<String, Packet> createPackets() {
        return pack(gMessages);
    }

    /**
     * Returns false for a packet id not in the map, such as a repeated confirmation.
     */
    public boolean confirmedPacket(String packetId) {
        if (packets.containsKey(packetId)) {
            packets.remove(packetId);
            return true;
        }
        return false;
    }

    /**
     * Returns the live list, which createPackets also serializes.
     */
    public List<GlobalMessage> getMessages() {
        return gMessages;
    }

}
