/*
 * Schedules metadata downloads from other peers. reportStatusChange keeps a timing record for each
 * reported peer. Each manager pass, when the primary domain is enabled, queues the peers whose
 * record says they are due. It then polls the queue and tries to start one SyncDownloadSession per
 * peer under a lock named after the peer id. Sessions report back through returnToQueueExc or
 * clearExcNumber, and the peer map, the queue and the retry counters are only touched inside the
 * monitor of peerQueue.
 */
package com.belmemex.p2prs.sync;

import com.belmemex.core.locking.AllreadyInUseException;
import com.belmemex.core.locking.LockHandler;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.core.thread.pool.WorkerEvent;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.session.BaseManager;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2ptl.domain.PrimaryDomain;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class SyncDownloadMgr extends BaseManager {
	private static Log log = LogService.getLog(SyncDownloadMgr.class);
	private IReplicationService service;

	/**
	 * FIFO of peers waiting for a session; addToQueue keeps each peer in it at most once.
	 */
	private Queue<PeerInfo> peerQueue = new LinkedList<PeerInfo>();
	/**
	 * One SyncPeerAttr per reported peer, keyed by PeerInfo equality; nothing here removes an
	 * entry.
	 */
	private Map<PeerInfo, SyncPeerAttr> Peers = new HashMap<PeerInfo, SyncPeerAttr>();

	public SyncDownloadMgr(IReplicationService service) {
		this.service = service;
	}

	@Override
	protected Session createNewSession(Map in) throws Exception {
		return new SyncDownloadSession(this,
				(SyncTask) in.get("task"), service,
				(String) in.get("key"));
	}

	@Override
	protected int getMaxSessions() {
		return 10;
	}

	@Override
	protected long getSleepTime() {
		// 90,000 ms between manager passes.
		return 1000 * 90; // 1 min 30 sec
	}

	/**
	 * Runs at the start of each pass. Each due peer is queued and its record stamped by sync(), so
	 * it is not due again until its status changes and then holds for 5 minutes, or 20 minutes
	 * pass.
	 */
	private void checkQueue() {
		synchronized (peerQueue) {
			for (SyncPeerAttr peerAt : Peers.values()) {
				log.debug("Peer in SyncDownload Cache id = "
						+ peerAt.getPeerInfo().getId() + " status = "
						+ peerAt.isOnline());
				if (peerAt.isReadyToSync()) {
					addToQueue(peerAt.getPeerInfo());
					peerAt.sync();
				}
			}
		}
	}
	
	public void addToQueue(final PeerInfo peerInfo) {
		synchronized (peerQueue) {
			// contains scans the list using PeerInfo.equals, so a peer already waiting is not
			// added twice.
			if (!peerQueue.contains(peerInfo)) {
				peerQueue.add(peerInfo);
				log.debug("Add to SyncDownload Queue id = "
						+ peerInfo.getId());
			}
		}
	}
	
	public void reportStatusChange(final PeerInfo peerInfo) {

		// skip me
		if (service.getPeerManager().getMyInfo().equals(peerInfo))
			return;

		// A first report creates the record; later reports only update the online flag and the
		// status-change time.
		synchronized (peerQueue) {
			SyncPeerAttr peerAt = Peers.get(peerInfo);
			if (peerAt == null) {
				peerAt = new SyncPeerAttr(peerInfo);

				Peers.put(peerInfo, peerAt);
			}
			peerAt.update(peerInfo);
		}
	}

	@Override
	protected void processManager() throws Exception {
		SyncTask syncTask = null;
		// While the primary domain is disabled nothing is queued or started, and peers already
		// waiting stay in the queue.
		if (!PrimaryDomain.getInstance().isEnabled())
			return;
		checkQueue();
		// The size is read once, so peers put back during this pass are not polled again until the
		// next pass.
		int size;
		synchronized (peerQueue) {
			size = peerQueue.size();
		}

		for (int i = 0; i < size; i++) {
			PeerInfo peerInfo = null;
			synchronized (peerQueue) {
				// Each polled peer leaves the queue; one that is unavailable or below replication
				// version 2 is dropped until checkQueue queues it again.
				peerInfo = peerQueue.poll();
			}
			if (null != peerInfo) {
				if (peerInfo.isAvailable()) {
					// синхронизация только с пирами, поддерживающими
					// версию репликации 2 и выше
					if (peerInfo.getReplicationVersion() >= 2) {
						syncTask = new SyncTask(peerInfo);
						// The same key names the lock taken here and is handed to the session,
						// which locks it again for the download.
						final String key = "SyncDownloadMgr " + syncTask.getPeerInfo().getId();
						final Map in = new HashMap();
						in.put("key", key);
						in.put("task", syncTask);

						try {
							// если удалось стартовать сессию то
							// продолжаем обработку очереди
							Boolean res = (Boolean) SystemRegistry
									.getLockService().execute(in,
											new LockHandler() {
												public Object doSingleSynch(
														Map in) throws Exception {
													String key = (String) in
															.get("key");
													// пытаемся стартовать сессию
													if (checkSessionCount(
															key, in)) {
														return Boolean.TRUE;
													} else {
														return Boolean.FALSE;
													}
												}
											}, key);
							// When the session cannot start, the peer goes back to the tail and
							// the pass ends, so the rest of the queue waits for the next pass.
							if (res == false) {
								// если не удалось больше в этой итерации
								// повторяем операцию.
								log.debug("session can't be started"
										+ ", sesnbr="
										+ getCurrentSessionCount()
										+ ", maxses=" + getMaxSessions());
								addToQueue(peerInfo);
								return;
							}
						} catch (AllreadyInUseException e) {
							// Another holder has this peer's lock; the peer is logged and not
							// re-queued here.
							log.debug("Task Peer = "
									+ syncTask.getPeerInfo().getId() + " AllreadyInUseException");
						} catch (Exception e) {
							log.error("Failed to start sync session", e);
						}

					}
				}
			}
		}
	}

	/**
	 * Frees the session slot once the worker running a download session finishes.
	 */
	public void afterRunWorker(WorkerEvent we) {
		if (we.getData() instanceof SyncDownloadSession) {
			SyncDownloadSession sdw = (SyncDownloadSession) we.getData();
			removeSession(sdw);
		}
	}

	/**
	 * Called by a failed session. The counter goes from 0 to 1 and from 1 to 2, re-queueing the
	 * peer each time. At 2 the counter is reset and the peer is not re-queued, so it waits for
	 * checkQueue. A peer with no record is always re-queued.
	 */
	public void returnToQueueExc (PeerInfo peerInfo){
		synchronized (peerQueue) {
			SyncPeerAttr peerAt = Peers.get(peerInfo);
			boolean yes = true;
			if (peerAt != null) {
				if (peerAt.getExcNumber() >= 2) {
					peerAt.clearExcNumber();
					yes = false;
				} else {
					peerAt.incrExcNumber();
				}
			}
			if (yes) {
				addToQueue(peerInfo);
			}
		}
	}
	
	/**
	 * Called after a complete download, so the next failure starts a fresh retry count.
	 */
	public void clearExcNumber (PeerInfo peerInfo){
		synchronized (peerQueue) {
			SyncPeerAttr peerAt = Peers.get(peerInfo);
			if (peerAt != null) {
				peerAt.clearExcNumber();
			}
		}
	}
	
	/**
	 * Per-peer timing state that decides when a peer is due for a download.
	 */
	class SyncPeerAttr {
		long lastSync = 0;
		long lastStatusChange = 0;
		boolean online = false;
		PeerInfo pi = null;
		private int excNumber = 0;

		final static long CHANGE_STATUS_TIMEOUT = 1000 * 60 * 5; // 5
																	// min

		final static long LONG_TERM_TIMEOUT = 1000 * 60 * 20; // 20
																// min

		SyncPeerAttr(PeerInfo pi) {
			this.pi = pi;
			online = pi.isAvailable();
			// новый пир становится готовым к синхронизации через
			// половину CHANGE_STATUS_TIMEOUT
			lastStatusChange = System.currentTimeMillis() - CHANGE_STATUS_TIMEOUT / 2;
		}

		public synchronized void update(PeerInfo pi) {
			if (!pi.equals(this.pi)) {
				return;
			}
			boolean newStatus = pi.isAvailable();

			// Only the first flip after a sync is timed; later flips before the next sync leave
			// the time unchanged.
			if (lastStatusChange == 0 && this.online != newStatus) {
				lastStatusChange = System.currentTimeMillis();
			}

			this.online = newStatus;
		}

		/**
		 * An offline peer is never due. A peer whose status changed 6 minutes ago is due. While
		 * lastStatusChange is 0, as sync() leaves it, only the 20-minute check applies.
		 */
		public synchronized boolean isReadyToSync() {
			if (!online) {
				return false;
			}
			if (lastStatusChange == 0){
			} else {
				if (System.currentTimeMillis() - lastStatusChange > CHANGE_STATUS_TIMEOUT) {
					return true;
				}
			}
			// lastSync starts at 0, so an online peer that has never been synced passes this check
			// at once.
			if (System.currentTimeMillis()-lastSync>LONG_TERM_TIMEOUT){
				return true;
			}
			return false;
		}

		// TODO - добавить tmp flag чтобы предотвратить множественные вызовы.
		public synchronized void sync() {
			// Resetting lastStatusChange to 0 re-arms the timing done in update.
			this.lastSync = System.currentTimeMillis();
			this.lastStatusChange = 0;
		}

		public synchronized PeerInfo getPeerInfo() {
			return pi;
		}

		public synchronized boolean isOnline() {
			return online;
		}
		
		public synchronized int getExcNumber() {
			return excNumber;
		}
		
		public synchronized void clearExcNumber() {
			excNumber = 0;
		}
		
		public void incrExcNumber() {
			++excNumber;
		}
		
	}
}
