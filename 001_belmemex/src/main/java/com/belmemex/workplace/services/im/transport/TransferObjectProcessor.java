/*
 * Moves transfer objects between channels and the base transport. An incoming object is
 * version-checked and unpacked; a packet is then confirmed, a supported-versions notice is
 * consumed, and the rest are queued on the originator's channel. For outgoing traffic, a daemon
 * thread walks every channel every 50 ms, takes one message per channel per pass, wraps it in a
 * TransferObject stamped with that channel's protocol version and sends the serialized bytes to a
 * peer id.
 */
package com.belmemex.workplace.services.im.transport;

import com.belmemex.core.log.Logger;
import com.belmemex.p2ptl.querypipe.Util;
import com.belmemex.workplace.services.im.transport.managers.TransferManager;
import com.belmemex.workplace.services.im.transport.tl.BaseTransport;
import com.belmemex.workplace.services.im.transport.tl.Channel;

import java.util.ArrayList;

public class TransferObjectProcessor {

    private Logger                    log     = Logger
                                                      .getLogger(TransferObjectProcessor.class);

    private static final TransferObjectProcessor top     = new TransferObjectProcessor();

    private OutgoingProcessor                    monitor = null;

    public static TransferObjectProcessor getInstance() {
        return top;
    }

    /**
     * Each call builds a new runner on a daemon thread, which does not keep the JVM alive; monitor
     * holds only the latest runner, and that is the one stop reaches.
     */
    public void start() {
        monitor = new OutgoingProcessor();
        Thread act = new Thread(monitor, "Outgoing Processor");
        act.setDaemon(true);
        act.start();
    }

    public void stop() {
        if (monitor != null) {
            monitor.stop();
        }
    }

    /**
     * A null object, or one that checkVersion rejects, is dropped without reply.
     */
    public void processIncoming(ITransferObject iTobj) {
        if (iTobj != null) {
            if (VersionProtocol.getInstance().checkVersion(iTobj)) {
                doConfirm(iTobj);
            }
        }
    }

    /**
     * A packet is queued only after its confirmation is accepted for sending, so a packet from a
     * sender that is not a known contact is dropped; any other control message is queued as is; a
     * null payload or one of any other type is discarded.
     */
    private void doConfirm(ITransferObject iTobj) {
        Object transferObj = iTobj.getTransferObject();
        if (transferObj == null) {
            return;
        }

        if (transferObj instanceof Packet) {
            Packet p = (Packet) transferObj;
            ControlMessage cm = new ConfirmationMessage(iTobj.getOriginator(),
                                                        iTobj.getDestination(),
                                                        p.getBundleId(),
                                                        p.getPacketId());
            // Addresses the confirmation to the peer the packet came from; the outgoing loop later
            // copies this peer id onto the channel.
            cm.setDestinationPeerId(p.getOriginatorPeerId());

            if (!TL.getInstance().sendControlMessage(cm)) {
                return;
            }
        } else if (transferObj instanceof ControlMessage) {
            if (VersionProtocol.getInstance()
                            .handleSupportedVersionsMessage((ControlMessage) transferObj)) {
                return;
            }
        } else {
            return;
        }

        TransferManager
                        .getInstance()
                        .getChannelByGUID(iTobj.getOriginator())
                        .queueIncoming((Prioritable) transferObj);
    }

    private class OutgoingProcessor implements Runnable {

        private static final long timeToSleep = 50;

        /**
         * Volatile, so that a stop call from another thread is seen by the loop.
         */
        private volatile boolean  isRunning   = true;

        @Override
        public void run() {
            while (isRunning) {
                doWork();

                try {
                    // An interrupt only shortens the pause; the loop ends only through stop.
                    Thread.sleep(timeToSleep);
                } catch (InterruptedException e) {}
            }
        }

        public void stop() {
            isRunning = false;
        }

        private void doWork() {
            // Iterates over a copy, so channels added or removed during the pass do not disturb
            // it.
            for (Channel channel : new ArrayList<Channel>(TransferManager.getInstance()
                            .getAllChannels())) {
                // At most one message per channel per pass; null means nothing is waiting.
                ControlMessage app = (ControlMessage) channel.getOutgoing();
                if (null != app) {
                    TransferObject tobj = new TransferObject();
                    // each channel may have its own protocol version
                    tobj.setVersion(new Version(channel.getProtocolVersion()));
                    // set destination GUID
                    tobj.setDestination(app.getDestination());
                    // set originator GUID
                    tobj.setOriginator(app.getOriginator());

                    // set transfer object itself
                    try {
                        // A payload that cannot be serialized is logged and skipped, and the loop
                        // moves on to the next channel.
                        tobj.setTransferObject(app);
                    } catch (IllegalArgumentException e) {
                        log.error("Failed: ", e);
                        continue;
                    }

                    // A peer id on the message wins and is stored on the channel for later
                    // messages that carry none; otherwise the channel's stored peer id is used.
                    String peerID = app.getDestinationPeerId();
                    if (peerID != null) {
                        channel.setPeerId(peerID);
                    } else {
                        peerID = channel.getPeerId();
                    }

                    if (peerID == null) {
                        peerID = null;
                    }

                    try {
                        // The whole envelope is serialized again; send failures are logged and not
                        // retried here.
                        BaseTransport.getInstance().send(Util.serialize(tobj),
                                                         peerID);
                    } catch (Exception e) {
                        e.printStackTrace();
                        log.debug("Failed: ", e);
                    }
                }
            }
        }
    }
}
