/*
 * Holds per-peer state: a priority queue for incoming messages, another for outgoing ones, and the
 * protocol that handles them. Producers and a polling consumer, such as TransferManager's thread,
 * can use the queues concurrently. The get methods return null rather than blocking when a queue
 * is empty. Switching protocol empties both queues.
 */
package com.belmemex.workplace.services.im.transport.tl;

import com.belmemex.workplace.services.im.transport.IIMProtocol;
import com.belmemex.workplace.services.im.transport.Prioritable;
import com.belmemex.workplace.services.im.transport.ProtocolFactory;

import java.util.concurrent.PriorityBlockingQueue;

public class Channel {

    /**
     * With no comparator, elements are ordered by Prioritable's natural ordering, so add throws
     * ClassCastException for elements that are not mutually comparable.
     */
    private PriorityBlockingQueue<Prioritable> incoming = new PriorityBlockingQueue<Prioritable>();

    private PriorityBlockingQueue<Prioritable> outgoing = new PriorityBlockingQueue<Prioritable>();


    private String guid;

    private String peerId;

    private IIMProtocol protocol = null;

    public Channel(String guid, short initialVersion) {
        this.guid = guid;
        // ProtocolFactory picks the protocol from the version number; guid is only stored, and
        // peerId stays null until setPeerId is called.
        protocol = ProtocolFactory.createProtocol(initialVersion);
    }

    public Prioritable getOutgoing() {
        // poll returns the highest-priority element, or null at once when the queue is empty.
        return outgoing.poll();
    }

    public boolean queueOutgoing(Prioritable outgoingMessage) {
        return outgoing.add(outgoingMessage);
    }

    public Prioritable getIncoming() {
        return incoming.poll();
    }

    public boolean queueIncoming(Prioritable incomingMessage) {
        return incoming.add(incomingMessage);
    }

    public void changeProtocol(IIMProtocol newProtocol) {
        this.protocol = newProtocol;
        // After change Protocol we will drop all old messages
        incoming.clear();
        outgoing.clear();
    }

    public short getProtocolVersion() {
        // Reads the version from the current protocol, so it changes after changeProtocol.
        return this.protocol.getProtocolVersion();
    }

    public IIMProtocol getProtocol() {
        return this.protocol;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }
}
