/*
 * Records which pieces of which replicas this peer has downloaded and, once a minute, pushes that
 * news to the other holders of the same replicas. haveNewPiece adds each new piece to the static
 * bitmasks map, keyed by the peer to be told. processManager then runs doSend, which batches the
 * entries for each available peer, sends them over ReplicaPieceControlChannel and drops them. On
 * the receiving side the channel calls updateReplicaMask, which merges the reported bits into the
 * matching ReplicaHolder. All state is static and shared by every instance.
 */
package com.belmemex.p2prs.channel;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.fetch.ReplicaCache;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.ReplicaBitMaskInfo;
import com.belmemex.p2prs.replica.ReplicaHolder;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.session.BaseManager;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2prs.sync.ReplicaBitMaskInfoBuffer;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.utils.ObjectByteBufferLimit;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ReplicaPieceProcessor extends BaseManager {

    private static Log                                    log             = LogService.getLog(ReplicaPieceProcessor.class);
    /**
     * Maps a target peer id to the bitmask entries still to be sent to that peer. haveNewPiece and
     * doSend both synchronize on this map.
     */
    private static Map<String, List<ReplicaBitMaskInfo>>  bitmasks        = new HashMap<String, List<ReplicaBitMaskInfo>>();
    /**
     * Set by the constructor and read by the static methods, so an instance must be constructed
     * before updateReplicaMask or doSend runs.
     */
    private static IReplicationService                    service;
    private static String                                 myPeerId;
    private static volatile boolean                       isRunning = false;



    public ReplicaPieceProcessor(IReplicationService service) {
        ReplicaPieceProcessor.service = service;
        // Stored as the source peer id in every entry this peer creates. Receivers use it to find
        // the matching ReplicaHolder.
        myPeerId =  ReplicaPieceProcessor.service.getPeerManager().getMyInfo().getId();
        //InitChannel
        ReplicaPieceControlChannel.getInstance();
    }


    /**
     * The piece argument is one-based, so downloading piece 5 records bit 4. The holder the piece
     * came from is skipped because it already has that piece. Every other holder of the replica
     * gets a pending entry. Always returns true.
     */
    public boolean haveNewPiece(ReplicaInfo replicaInfo, int piece, ReplicaHolder downloadReplicaHolder) {
        log.debug("New piece downloaded: " + (piece - 1) + " for replica: " + replicaInfo.getPeerInfo().getId() + '/' + replicaInfo.getRuid());
        synchronized (bitmasks) {
            Collection<ReplicaHolder> replicaHolders = replicaInfo.getReplicaHolderList().values();
            for (ReplicaHolder replicaHolder : replicaHolders) {
                if (replicaHolder.getPeerInfo().getId().equals(downloadReplicaHolder.getPeerInfo().getId())) {
                    log.debug("Do not report to download peer: " + downloadReplicaHolder.getPeerInfo().getId());
                    continue;
                }

                log.debug("Report bitmask update for ReplicaHolder: " + replicaHolder.getPeerInfo().getId());
                if (!bitmasks.containsKey(replicaHolder.getPeerInfo().getId())) {
                    bitmasks.put(replicaHolder.getPeerInfo().getId(), new ArrayList<ReplicaBitMaskInfo>());
                }

                List<ReplicaBitMaskInfo> list = bitmasks.get(replicaHolder.getPeerInfo().getId());
                boolean found = false;
                // An existing entry for the same replica (same ruid and owner peer id) only gains
                // the new bit. Pieces downloaded within one send interval therefore travel
                // together in a single entry.
                for (ReplicaBitMaskInfo bitmaskInfo : list) {
                    if (bitmaskInfo.getRuid() == replicaInfo.getRuid()
                            && Objects.equals(bitmaskInfo.getPeerId(), replicaInfo.getPeerInfo().getId())) {
                        log.debug("New Bit: " + (piece - 1) + " for replica: " + bitmaskInfo.getPeerId() + '/' + replicaInfo.getRuid());
                        bitmaskInfo.addTrueBit(piece - 1);
                        found = true;
                    }
                }

                if (!found) {
                    // This is the first piece of this replica for this target peer, so a new entry
                    // is created with this peer as its source.
                    ReplicaBitMaskInfo bitmaskInfo = new ReplicaBitMaskInfo(replicaInfo.getPeerInfo().getId(), replicaInfo.getRuid(), myPeerId);
                    log.debug("New Peer, New Bit: " + (piece - 1) + " for replica: " + replicaInfo.getPeerInfo().getId() + '/' + replicaInfo.getRuid());
                    bitmaskInfo.addTrueBit(piece - 1);
                    list.add(bitmaskInfo);
                }
            }

            return true;
        }
    }

    /**
     * Runs on the receiving side. Each entry is matched to a cached ReplicaInfo by owner peer id
     * and ruid, and entries with no cached replica are skipped. Every reported bit is then set in
     * the source peer's holder mask. For example, bits 4 and 7 added to a mask holding bit 2 give
     * bits 2, 4 and 7. This method only sets bits and always returns true.
     */
    public static boolean updateReplicaMask (List<ReplicaBitMaskInfo> replicasInfo) {
        ReplicaInfo replicaInfo = null;
        for (ReplicaBitMaskInfo replicaBitMaskInfo : replicasInfo) {
            replicaInfo = ReplicaCache.getById(replicaBitMaskInfo.getPeerId(), replicaBitMaskInfo.getRuid());
            if (replicaInfo != null) {
                log.debug("updateReplicaMask for replica: " + replicaInfo.getPeerInfo().getId() + '/' + replicaInfo.getRuid());
                Map<PeerInfo, ReplicaHolder> list = replicaInfo.getReplicaHolderList();
                synchronized (list) {
                    if (list.containsKey(service.getPeerManager().getPeerById(replicaBitMaskInfo.getSrcPeerId()))) {
                        ReplicaHolder rholder = list.get(service.getPeerManager().getPeerById(replicaBitMaskInfo.getSrcPeerId()));
                        log.debug("Got bitmask update from remote peer: " + rholder.getPeerInfo().getId());
                        log.debug("     initial bitmask: " + rholder.getBitMask().toString());
                        BitSet bitSetClone = rholder.getBitMask().getBitSet();
                        List<Integer> pieces = replicaBitMaskInfo.getBitmask();
                        for (Integer bit : pieces) {
                            bitSetClone.set(bit);
                        }

                        rholder.updateBitMask(bitSetClone);
                        rholder.updateLastAskMillis();
                        log.debug("after update bitmask: " + rholder.getBitMask().toString());
                    } else {
                        log.error("update replica " + replicaInfo.getPeerInfo().getId() + '/' + replicaInfo.getRuid() + " mask fails, RHolder not found!");
                    }
                }
            }
        }
        
        return true;
    }

    /**
     * Holds the bitmasks lock for the whole pass, so haveNewPiece blocks until the pass finishes.
     * For each peer, entries are packed into one buffer. If adding an entry hits the buffer limit,
     * the full buffer is sent and cleared, and the entry goes into the emptied buffer. Whatever
     * remains is sent at the end. Always returns true.
     */
    private static boolean doSend() {
        List<String> removeList = new ArrayList<String>();
        List<String> informedPeers = new ArrayList<String>();
        synchronized (bitmasks) {
            int fileCount = 0;
            ReplicaBitMaskInfoBuffer replicaBitMaskInfoBuffer = new ReplicaBitMaskInfoBuffer(INetClient.DEFAULT_STREAM_BUFF_SIZE * 2, INetClient.DEFAULT_STREAM_BUFF_SIZE);
            Set<String> keys = bitmasks.keySet();
            for (String peerId : keys) {
                replicaBitMaskInfoBuffer.clear();
                boolean isAvailable = false;
                try {
                    isAvailable = service.getPeerManager().getInfo(peerId).isAvailable();
                } catch (RuntimeException e) {
                    continue;
                }

                log.debug("peer: " + peerId + " isAvailable: " + isAvailable);
                if (isAvailable) {
                    for (ReplicaBitMaskInfo replicaBitMaskInfo : bitmasks.get(peerId)) {
                        try {
                            try {
                                ReplicaPieceProcessor.logDebug("1. add replica to buffer=" + replicaBitMaskInfo.getPeerId() + '/' + replicaBitMaskInfo.getRuid());
                                replicaBitMaskInfoBuffer.addReplicaBitMaskInfo(replicaBitMaskInfo);
                            } catch (ObjectByteBufferLimit e) {
                                byte[] data = replicaBitMaskInfoBuffer.serialize();
                                ReplicaPieceProcessor.logDebug("2. Send full buffer, size=" + data.length + " to peer: " + peerId);
                                ReplicaPieceControlChannel.getInstance().send(data, peerId);

                                replicaBitMaskInfoBuffer.clear();
                                replicaBitMaskInfoBuffer.addReplicaBitMaskInfo(replicaBitMaskInfo);
                            }
                        } catch (Exception e) {
                            log.debug("can't send data: ", e);
                        }
                    }

                    try {
                        if (!replicaBitMaskInfoBuffer.isEmpty()) {
                            byte[] data = replicaBitMaskInfoBuffer.serialize();
                            ReplicaPieceProcessor.logDebug("3. Send buffer, size=" + data.length + " to peer: " + peerId);
                            ReplicaPieceControlChannel.getInstance().send(data, peerId);
                            replicaBitMaskInfoBuffer.clear();
                        } else {
                            log.debug("Replica Buffer is Empty");
                        }
                    } catch (Exception e) {
                        log.debug("Can't send: ", e);
                    }

                    // The return value of send is not checked, so a peer counts as informed even
                    // when sending failed. Its entries are dropped below either way.
                    informedPeers.add(peerId);
                } else {
                    // A peer that is not available loses its pending entries. They are not kept
                    // for a later pass.
                    removeList.add(peerId);
                }
            }

            // Removal waits until after the loop because removing from the map while iterating its
            // key set would throw ConcurrentModificationException.
            for (String removeId : removeList) {
                log.debug("remove offline peer: " + removeId);
                bitmasks.remove(removeId);
            }

            for (String peerId : informedPeers) {
                log.debug("clean already informed peer: " + peerId);
                bitmasks.remove(peerId);
            }

            return true;
        }
    }

    private static void logDebug(String mess) {
        if (log.isDebugEnabled()) {
            log.debug(mess);
        }
    }

    @Override
    protected Session createNewSession(Map Map) throws Exception {
        return null;
    }

    @Override
    protected void processManager() throws Exception {
        try {
            if (!isRunning) {
                isRunning = true;
                doSend();
            }
        } finally {
            isRunning = false;
        }
    }

    @Override
    protected long getSleepTime() {
        // Returns 60000 ms (1000 × 60 × 1) as the pause between runs.
        return 1000 * 60 * 1;
    }

}
