/*
 * Tracks incoming and outgoing message bundles and drives their delivery from one daemon thread,
 * which starts when the eager singleton is created. createOutgoingBundles groups messages into
 * bundles and cuts each into packets. The monitor polls registered outgoing bundles, with a 50 ms
 * pause between passes. On each pass it sends unsent packets up to PACKET_LIMIT and resends sent
 * packets whose timeout reached 40000. It drops a bundle once all its packets are confirmed or a
 * sent packet reports retriesDone. Incoming packets are gathered per bundle id by
 * addPacketToIncomingBundle and handed on once complete, or discarded when they time out.
 */
package com.belmemex.workplace.services.im.transport;

import com.belmemex.workplace.services.im.transport.managers.TransferManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class BundleManager {

    private final static Logger log = Logger.getLogger(BundleManager.class);

    /**
     * Incoming bundles still being assembled; every access, including the monitor's scan,
     * synchronizes on this list.
     */
    private List<IncomingBundle> incomingBundles = new ArrayList<IncomingBundle>();

    /**
     * Outgoing bundles awaiting confirmation. createOutgoingBundles does not add to this list, so
     * only bundles passed to registerOutcomingBundle are polled and confirmed.
     */
    private List<OutgoingBundle> outcomingBundles = new ArrayList<OutgoingBundle>();

    /**
     * BundleId-ChunksNumber
     */
    private Map<String, Integer> sentPacketsNumber = Collections.synchronizedMap(new HashMap<String, Integer>());

    /**
     * Caps how many packets of one bundle may be sent but unconfirmed. For example, a 25-packet
     * bundle sends 10 on the first pass; after 4 confirmations the next pass counts 6 sent and
     * sends 4 more.
     */
    private static final int PACKET_LIMIT = 10;

    /**
     * Used only as factories: createOutcomingBundle and createIncomingBundle build fresh bundles
     * and read none of the prototype's own state.
     */
    private static final OutgoingBundle outcomingInstance = new OutgoingBundle();
    private static final IncomingBundle incomingInstance = new IncomingBundle();

    /**
     * Initialized after the two prototypes above, so the constructor and the monitor thread it
     * starts can rely on them.
     */
    private static final BundleManager bm = new BundleManager();

    /**
     * The monitor field's null initializer runs before this body, so the assignment here is the
     * one that remains; as a daemon, the thread does not keep the JVM alive.
     */
    private BundleManager() {
        monitor = new BundleMonitor();
        Thread t = new Thread(monitor, "BundleMonitor");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Only clears the monitor's running flag, so the thread exits after its current pass and
     * sleep; the private constructor runs once, so nothing starts it again.
     */
    public void stop() {
        if (monitor != null) {
            monitor.stop();
        }
    }

    private BundleMonitor monitor = null;

    /**
     * Runs one send pass for a bundle and returns true when the monitor should remove it. That
     * happens when no packets remain or when a sent packet reports retriesDone; otherwise it
     * resends and sends packets as allowed and returns false.
     */
    private boolean processBundlePackets(OutgoingBundle bundle) {
        int currentlySentTotal = 0;

        // The count of packets already sent sets how many new packets this pass may send.
        synchronized (sentPacketsNumber) {
            for (Packet sent : bundle.getPackets().values()) {
                if (sent.isSent()) {
                    currentlySentTotal++;
                }
            }

            // Confirmed packets are removed from the map, so an empty map means the bundle is
            // delivered; doWork uses the same emptiness test to sort delivered from undelivered.
            if (bundle.packets.isEmpty()) {
                sentPacketsNumber.remove(bundle.getBundleId());
                return true;
            }
        }

        for (Packet p : bundle.getPackets().values()) {
            if (p.isSent()) {
                // One packet past its retries ends the whole bundle; because packets remain,
                // doWork reports all of its messages through notSent.
                if (p.retriesDone()) {
                    sentPacketsNumber.remove(bundle.getBundleId());
                    return true;
                }

                // Resends do not raise currentlySentTotal, because these packets are already
                // counted as sent.
                if (p.timeout() >= 40000) {
                    enqueuePacket(p);
                }
            } else if (currentlySentTotal < PACKET_LIMIT) {
                enqueuePacket(p);
                currentlySentTotal++;
                // Stores the running count per bundle id, for example 10 after the first pass over
                // a 25-packet bundle.
                sentPacketsNumber.put(bundle.getBundleId(), currentlySentTotal);
            }
        }
        return false;
    }

    /**
     * Finds the channel for the message's destination GUID through TransferManager and returns
     * whatever queueOutgoing returns.
     */
    public static boolean enqueueMessage(ControlMessage msg) {
        return TransferManager.getInstance().getChannelByGUID(msg.getDestination()).queueOutgoing(msg);
    }

    /**
     * doSend runs after queueing and marks the packet as sent; later passes of
     * processBundlePackets count it and check its timeout.
     */
    private static boolean enqueuePacket(Packet msg) {
        enqueueMessage(msg);
        msg.doSend();
        return true;
    }

    public static BundleManager getInstance() {
        return bm;
    }

    /**
     * Groups messages into bundles in list order and builds each bundle's packets, without
     * registering them. A bundle's originator, destination, type and peer ids come from the
     * message that opens it.
     */
    public List<OutgoingBundle> createOutgoingBundles(List<GlobalMessage> messages) {
        List<OutgoingBundle> bundles = new ArrayList<OutgoingBundle>();

        // An empty list returns here, before get(0) below needs a first message.
        if (messages.isEmpty()) {
            return bundles;
        }

        // The type of the first message alone decides whether the whole list is filtered against
        // bundles in flight.
        if (MessageType.Pending.equals(messages.get(0).getType())) {
            List<GlobalMessage> markedMessages = new ArrayList<GlobalMessage>();

            synchronized (outcomingBundles) {
                if (!outcomingBundles.isEmpty()) {
                    // Collects every message held by registered outgoing bundles; membership is
                    // tested with GlobalMessage's equals and hashCode.
                    Set<GlobalMessage> allMessages = new HashSet<GlobalMessage>();
                    for (OutgoingBundle b : outcomingBundles) {
                        allMessages.addAll(b.getMessages());
                    }
                    for (GlobalMessage msg : messages) {
                        if (allMessages.contains(msg)) {
                            markedMessages.add(msg);
                        }
                    }
                }
            }

            if (!markedMessages.isEmpty()) {
                // Modifies the caller's list: Pending messages already in a registered bundle are
                // not bundled again.
                messages.removeAll(markedMessages);
            }
        }

        OutgoingBundle current = null;
        for (GlobalMessage msg : messages) {
            if (current == null) {
                current = outcomingInstance.createOutcomingBundle(msg.getOriginator(), msg.getDestination(), msg.getType());
                current.setPeerId(msg.getDestinationPeerId());
                current.setOriginatorPeerId(msg.getOriginatorPeerId());
                bundles.add(current);
                current.addToBundle(msg);
            } else {
                // Once the current bundle reports isFeeded, the next message opens a new bundle.
                if (current.isFeeded()) {
                    current = outcomingInstance.createOutcomingBundle(msg.getOriginator(), msg.getDestination(), msg.getType());
                    current.setPeerId(msg.getDestinationPeerId());
                    current.setOriginatorPeerId(msg.getOriginatorPeerId());
                    bundles.add(current);
                    current.addToBundle(msg);
                } else {
                    current.addToBundle(msg);
                }
            }
        }

        // Packets are cut only after all messages are assigned, because pack serializes each
        // bundle's whole message list at once.
        for (OutgoingBundle bc : bundles) {
            bc.createPackets();
        }

        return bundles;
    }

    /**
     * Linear search by bundle id that returns null when nothing matches; the lock is reentrant, so
     * addPacketToIncomingBundle can call this while holding it.
     */
    public IncomingBundle getIncomingBundle(String bundleId) {
        synchronized (incomingBundles) {
            for (IncomingBundle bundle : incomingBundles) {
                if (bundle.getBundleId().equals(bundleId)) {
                    return bundle;
                }
            }
            return null;
        }
    }

    /**
     * Lookup, creation and registration share one lock, so two packets of one new bundle cannot
     * register two bundles. The bundle's total comes from whichever packet arrives first. The
     * packet is added outside the lock.
     */
    public IncomingBundle addPacketToIncomingBundle(Packet p) {
        IncomingBundle bundle = null;
        synchronized (incomingBundles) {
            bundle = getIncomingBundle(p.getBundleId());
            if (null == bundle) {
                bundle = createIncomingBundle(p);
                registerIncomingBundle(bundle);
            }
        }
        bundle.addPacket(p);
        return bundle;
    }

    private IncomingBundle createIncomingBundle(Packet p) {
        return incomingInstance.createIncomingBundle(p);
    }

    public void registerIncomingBundle(IncomingBundle bundle) {
        synchronized (incomingBundles) {
            incomingBundles.add(bundle);
        }
    }

    /**
     * Only bundles added here are polled by the monitor and matched by confirmPacket; no check is
     * made for an existing id.
     */
    public void registerOutcomingBundle(OutgoingBundle bundle) {
        synchronized (outcomingBundles) {
            outcomingBundles.add(bundle);
        }
    }

    /**
     * Confirms the packet in the first registered bundle with this id; unknown bundle or packet
     * ids are ignored.
     */
    public void confirmPacket(String bundleId, String packetId) {
        synchronized (outcomingBundles) {
            for (OutgoingBundle bundle : outcomingBundles) {
                if (bundle.getBundleId().equals(bundleId)) {
                    bundle.confirmedPacket(packetId);
                    return;
                }
            }
        }
    }

    /**
     * Polling loop for the daemon thread; as an inner class it works directly on the manager's
     * lists.
     */
    private class BundleMonitor implements Runnable {

        /**
         * Pause between passes, in milliseconds as Thread.sleep takes it.
         */
        private static final long timeToSleep = 50;

        /**
         * volatile so that a stop() call from another thread is seen by the loop.
         */
        private volatile boolean isRunning = true;

        @Override
        public void run() {
            while (isRunning) {
                doWork();
                try {
                    // An interrupt only cuts the pause short; the loop keeps running while
                    // isRunning holds.
                    Thread.sleep(timeToSleep);
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Each pass first clears finished incoming bundles, then runs processBundlePackets on each
         * outgoing bundle and reports the bundles it removes. Any exception is logged and ends the
         * pass, and the next pass starts as usual.
         */
        private void doWork() {
            try {
                List<Bundle> forDelete = new ArrayList<Bundle>();
                synchronized (incomingBundles) {
                    Iterator<IncomingBundle> incomingIterator = incomingBundles.iterator();
                    while (incomingIterator.hasNext()) {
                        IncomingBundle bundle = incomingIterator.next();
                        if (bundle.isCompleted()) {
                            try {
                                TL.getInstance().incomingMessages(bundle.getMessages());
                            } catch (IllegalStateException e) {
                                log.error("IM bundle dropped", e);
                            }
                            forDelete.add(bundle);
                        } else if (bundle.isTimedOut()) {
                            forDelete.add(bundle);
                        }
                    }
                    if (forDelete.isEmpty() == false) {
                        incomingBundles.removeAll(forDelete);
                    }
                }

                // The same list is reused to collect outgoing bundles for removal.
                forDelete.clear();

                List<OutgoingBundle> delivered = new ArrayList<OutgoingBundle>();
                List<OutgoingBundle> undelivered = new ArrayList<OutgoingBundle>();
                synchronized (outcomingBundles) {
                    for (OutgoingBundle bundle : outcomingBundles) {
                        if (processBundlePackets(bundle)) {
                            forDelete.add(bundle);
                            // An empty packet map means every packet was confirmed; a non-empty
                            // one means a packet ran out of retries.
                            if (bundle.getPackets().isEmpty()) {
                                delivered.add(bundle);
                            } else {
                                undelivered.add(bundle);
                            }
                        }
                    }

                    outcomingBundles.removeAll(forDelete);
                }

                // The callbacks below run after the outcomingBundles lock is released, so
                // registerOutcomingBundle and confirmPacket callers on other threads are not held
                // up by them.
                if (!undelivered.isEmpty()) {
                    List<GlobalMessage> notSent = new ArrayList<GlobalMessage>();
                    for (OutgoingBundle b : undelivered) {
                        notSent.addAll(b.getMessages());
                    }
                    if (!notSent.isEmpty()) {
                        TL.getInstance().notSent(notSent);
                    }
                }

                if (!delivered.isEmpty()) {
                    for (OutgoingBundle ob : delivered) {
                        List<GlobalMessage> confirmed = ob.getMessages();
                        // Each delivered bundle gets its own confirmed call, while all undelivered
                        // messages go in a single notSent call.
                        TL.getInstance().confirmed(confirmed);
                    }
                }
            } catch (Exception e) {
                log.debug("IM Message processing failed", e);
                log.error("IM Message processing failed", e);
            }
        }

        public void stop() {
            this.isRunning = false;
        }

    }

}
