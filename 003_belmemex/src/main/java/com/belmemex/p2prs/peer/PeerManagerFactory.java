/*
 * Builds a fresh PeerManagerImpl, as an IPeerManager, bound to the given replication service each
 * time it is called.
 */
package com.belmemex.p2prs.peer;

import com.belmemex.p2prs.IReplicationService;

/**
 * Generates a {@link com.belmemex.p2prs.peer.PeerManagerImpl PeerManager} implementation
 */

public class PeerManagerFactory {

  public static final IPeerManager newPeerManager(IReplicationService rs) throws Exception {
    return new PeerManagerImpl(rs);
  }
}
