/*
 * Keeps a static cache of replica records in three structures that add and remove keep in step: a
 * map for lookup by peer id and ruid, a tree sorted by download priority, and an insertion-ordered
 * queue of replicas whose dlst flag is false. On a miss, getById loads the replica from the
 * replication service and caches it. rePutQueue rotates the queue. The map and tree are guarded by
 * the class lock, and the queue by its own lock.
 */
package com.belmemex.p2prs.fetch;

import com.belmemex.p2prs.bo.BOReplicationService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.ReplicaHolder;
import com.belmemex.p2prs.replica.ReplicaInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ReplicaCache {

	private static final int QUEUE_MAX_REPLICA_TURN = 5;

	/**
	 * Two keys are equal when both peer id and ruid match. hashCode hashes the ruid text followed
	 * by the peer id, so equal keys give equal hashes.
	 */
	static class ReplicaKey {
		private String peerId;
		private long ruid;

		public ReplicaKey(String peerId, long t) {
			this.peerId = peerId;
			this.ruid = t;
		}

		public String getPeerId() {
			return peerId;
		}

		public long getRuid() {
			return ruid;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ReplicaKey))
				return false;
			ReplicaKey k = (ReplicaKey) o;
			if (this.getPeerId().equals(k.getPeerId())
					&& this.getRuid() == k.getRuid())
				return true;
			return false;
		}

		@Override
		public int hashCode() {
			return new StringBuilder().append(new Long(ruid).toString())
					.append(peerId).toString().hashCode();
		}

		@Override
		public String toString() {
			return "peerId = " + peerId + " ruid = " + ruid; 
		}
		
	}

	private static Map<ReplicaKey, ReplicaInfo> replicaByKey = new HashMap<ReplicaKey, ReplicaInfo>();
	private static Set<ReplicaInfo> queue = Collections.synchronizedSet(new LinkedHashSet<ReplicaInfo>());
	// Queue for monitoring which replica to fetch
	
	// need synchronized
	private static Set<ReplicaInfo> replicaTree = new TreeSet<ReplicaInfo>(
				new Comparator<ReplicaInfo>() {
					// Each side gets a score of 4 for higher prio, 2 for older timestamp and 1 for
					// higher hash, so prio outweighs the other two combined. Example: r1 has prio
					// 3 and a newer timestamp, r2 has prio 1 and a higher hash, so p1 = 4, p2 = 3
					// and r1 sorts first. A result of 0 means all three tie, and the TreeSet then
					// keeps only one of the two.
					public int compare(ReplicaInfo r1, ReplicaInfo r2) {
						// higher prio first, then older timestamp, then higher hash
						int p1 = 0;
						int p2 = 0;

						p1 |= (r1.getPrio() > r2.getPrio() ? 4 : 0);
						p2 |= (r2.getPrio() > r1.getPrio() ? 4 : 0);

						p1 |= (r1.getTimeStamp() < r2.getTimeStamp() ? 2 : 0);
						p2 |= (r2.getTimeStamp() < r1.getTimeStamp() ? 2 : 0);

						p1 |= (r1.hash() > r2.hash() ? 1 : 0);
						p2 |= (r2.hash() > r1.hash() ? 1 : 0);

						if (p1 > p2)
							return -1;
						if (p1 < p2)
							return 1;

						return 0;
					}
				});

	private static ReplicaKey getReplicaKey(ReplicaInfo ri) {
		return new ReplicaKey(ri.getPeerInfo().getId(), ri.getRuid());
	}

	public static synchronized void add(ReplicaInfo ri) {
		ReplicaKey rk = getReplicaKey(ri);

		// A second replica with the same peer id and ruid is ignored, so the first instance stays
		// the one held by all three structures.
		if (replicaByKey.containsKey(rk)) {
			// existed in map ?
			return;
		}
		replicaByKey.put(rk, ri); // reference to ri

		replicaTree.add(ri);
		// Every replica goes into the tree, but only those with dlst false join the fetch queue.
		if (!ri.getDlst())
			queue.add(ri);

	}

	public static synchronized void remove(ReplicaInfo ri) {
		// remove from all

		ReplicaKey rk = getReplicaKey(ri);

		replicaByKey.remove(rk);
		replicaTree.remove(ri);
		queue.remove(ri);
	}

	public static void removeFromQueue(ReplicaInfo ri) {
		queue.remove(ri);
	}
	
	public static synchronized ReplicaInfo getById(String peerId, long ruid) {
		ReplicaKey rk = new ReplicaKey(peerId, ruid);

		ReplicaInfo ri = replicaByKey.get(rk);
		if (ri == null) {
			// fall back to the replication service
			ri = BOReplicationService.getInstance().getReplicaById(peerId, ruid);
			if (ri == null) {
				return null;
			}
			// add re-enters the class lock already held here, and caching means later lookups for
			// this key skip the service.
			add(ri);
		}

		return ri;
	}

	public static synchronized List<ReplicaInfo> getToDownload() {
		List<ReplicaInfo> list = new ArrayList<ReplicaInfo>();
		// Walks the tree in priority order and skips replicas whose dlst flag is set.
		for (ReplicaInfo ri : replicaTree) {
			if (!ri.getDlst())
				list.add(ri);
		}
		return list;
	}

	public static ReplicaInfo[] getListToDownload() {
		// Returns a snapshot array in queue order.
		return queue.toArray(new ReplicaInfo[0]);
	}
	
	// after QUEUE_MAX_REPLICA_TURN turns, move the replica to the end of the queue
	public static void rePutQueue(ReplicaInfo ri) {
		// Locking on the set uses the same lock as its synchronized methods, so contains, remove
		// and add run as one step. Example: at turn 4, 4 + 1 reaches 5, so the replica moves to
		// the tail and its count resets to 0; at turn 2 it only goes to 3.
		synchronized (queue) {
			if (queue.contains(ri)) {
				if (ri.getNumberOfTurn() + 1 >= QUEUE_MAX_REPLICA_TURN) {
					queue.remove(ri);
					queue.add(ri);
					// set turn to 0
					ri.setNumberOfTurn(0);
				} else
					ri.setNumberOfTurn(ri.getNumberOfTurn() + 1);
			}
		}
	}

	public static void resetAllAskMillis() {
		synchronized (queue) {
			// Iterating a synchronized set requires the manual lock taken above.
			for (ReplicaInfo ri : queue) {
				for (ReplicaHolder rh : ri.getReplicaHolderList().values()) {
					rh.resetLastAskMillis();
				}
			}
		}
	}
	
	
	/**
	 * Demo: adds ten replicas of one peer, reads each back by key, then removes them and prints
	 * the sizes.
	 */
	public static void main(String args[]) {
		
		for (int i = 0; i < 10; i++) {
			final PeerInfo p = new PeerInfo("0000000000000000000000000");
			ReplicaInfo ri = new ReplicaInfo(p, i, null);
			
			ri.setTimeStamp(1);
			ri.setPrio(1);
			
			add(ri);
		}

		System.out.println(replicaByKey.size() + " " + replicaTree.size());

		List<ReplicaInfo> lritd = getToDownload();
		System.out.println("ruid timestamp");
		for (ReplicaInfo rd : lritd) {
			System.out.println(rd.getPrio() + " " + rd.getTimeStamp());
		}
		
		
		System.out.println("get replica by key (peerId, ruid) ruid prio timestamp");
		for (ReplicaKey rk : replicaByKey.keySet()) {
			ReplicaInfo ri = getById(rk.getPeerId(), rk.getRuid());
			System.out.println(rk + " " + ri);
		}
		
		
		System.out.println("remove all records");
		lritd = getToDownload();
		for (ReplicaInfo ri : lritd) {
			remove(ri);
		}

		lritd = getToDownload();
		System.out.println("size of download = " + lritd.size() + 
						" size of replicaByKey=" + replicaByKey.size() +
						" replicaTree" + replicaTree.size());
	}
}
