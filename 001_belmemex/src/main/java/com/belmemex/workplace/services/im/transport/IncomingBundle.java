/*
 * Rebuilds a bundle from received packets, keyed by packet id. When the count matches the total
 * taken from the first packet, the bodies are sorted with PacketSortComparator, joined into one
 * byte array and deserialized into GlobalMessages. BundleManager drops unfinished bundles once
 * they reach LIFE_TIME.
 */
package com.belmemex.workplace.services.im.transport;

import com.belmemex.p2ptl.querypipe.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class IncomingBundle extends Bundle {

    /**
     * 2 * 60 * 1000 = 120000, compared with getBundleAge.
     */
    private static final long LIFE_TIME = 2 * 60 * 1000;

    static public IncomingBundle getEmptyBundle() {
        return new IncomingBundle();
    }

    public IncomingBundle() {
    }

    public IncomingBundle createIncomingBundle(Packet p) {
        IncomingBundle bundle = new IncomingBundle();
        bundle.setDestination(p.getDestination());
        bundle.setOriginator(p.getOriginator());
        bundle.packetTotal = p.getTotal();
        bundle.setBundleId(p.getBundleId());
        return bundle;
    }

    public void addPacket(Packet packet) {
        packets.put(packet.getPacketId(), packet);
    }

    private List<GlobalMessage> unpack(Collection<Packet> packets) {
        List<Packet> packet_list = new ArrayList<Packet>(packets);
        Collections.sort(packet_list, new Packet.PacketSortComparator());

        try {
            return (List<GlobalMessage>) Util.deserialize(convertToBytes(packet_list));
        } catch (Exception e) {
            throw new IllegalStateException("Bundle cannot be unpacked!", e);
        }
    }

    /**
     * Works in two passes: first it sums the body lengths, then it copies each body at the running
     * offset. Bodies of 5, 5 and 2 bytes give a 12-byte array, with the third body at offset 10.
     */
    private byte[] convertToBytes(List<Packet> packetList) {
        int len = 0;
        for (Packet p : packetList) {
            len = len + p.getBody().length;
        }

        byte[] bytes = new byte[len];
        int pos = 0;
        for (Packet p : packetList) {
            System.arraycopy(p.getBody(), 0, bytes, pos, p.getBody().length);
            pos = pos + p.getBody().length;
        }

        return bytes;
    }

    public List<GlobalMessage> getMessages() {
        // Unpacks again on every call; before completion it throws IllegalStateException.
        if (isCompleted()) {
            return unpack(packets.values());
        } else {
            throw new IllegalStateException("Bundle is not completed!");
        }
    }

    public boolean isCompleted() {
        synchronized (packets) {
            // The non-empty check stops a bundle with packetTotal 0 from counting as complete.
            return !packets.isEmpty() && packets.size() == packetTotal;
        }
    }

    public boolean isTimedOut() {
        return getBundleAge() >= LIFE_TIME;
    }

}
