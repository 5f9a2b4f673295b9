/*
 * Runs one metadata download from a single peer. startSession waits a second and skips the run if
 * the peer's lock key is already held; otherwise it calls download under that lock. download opens
 * a sync pipe to the peer, exchanges handshakes and requests metadata with the stored peer
 * version. It then inserts each received replica into the inbound queue while advancing that
 * version. The outcome is reported to SyncDownloadMgr, which re-queues the peer after a failure or
 * clears its retry count after success.
 */
package com.belmemex.p2prs.sync;

import com.belmemex.core.locking.AllreadyInUseException;
import com.belmemex.core.locking.LockHandler;
import com.belmemex.core.locking.LockService;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.bo.BOReplicationService;
import com.belmemex.p2prs.fetch.message.FetchHandShake;
import com.belmemex.p2prs.fetch.message.IFetchMessage;
import com.belmemex.p2prs.fetch.transport.FetchPipe;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2prs.utils.StreamUtils;
import com.belmemex.p2ptl.querypipe.IPipe;
import com.belmemex.p2ptl.querypipe.PipeClientSocket;

import java.util.List;
import java.util.Map;

public class SyncDownloadSession extends Session {
	private final static Log log = LogService
			.getLog(SyncDownloadSession.class);
	/**
	 * Lock name built by the manager from the peer id.
	 */
	private String key = null;

	private IReplicationService service;
	private SyncTask syncTask = null;
	private SyncDownloadMgr syncDownloadMgr;

	public SyncDownloadSession(SyncDownloadMgr syncDownloadMgr, 
			SyncTask syncTask, IReplicationService service, String key) {
		super();
		this.syncTask = syncTask;
		this.service = service;
		this.key = key;
		this.syncDownloadMgr = syncDownloadMgr;
	}

	private void logDebug(String message) {
		log.debug("ses:" + getSessionId() + "> " + message);
	}

	private void logDebug(String message, Throwable th) {
		log.debug("ses:" + getSessionId() + "> " + message, th);
	}

	protected void startSession() throws Exception {
		LockService lockService = SystemRegistry.getLockService();
		Thread.sleep(1000);
		// A held lock ends the session quietly, with no retry report to the manager.
		if (lockService.isLocked(key)) {
			logDebug("replica " + key
					+ " already locked!");
			return;
		}
		try {
			Boolean isSaved = (Boolean) lockService.execute(null,
					new LockHandler() {
						public Object doSingleSynch(Map in) throws Exception {
							_actualizeSessionTicker();
							// здесь не нужна синхронизация так как мы и без того одни на имени
							download();
							return Boolean.TRUE;
						}
					}, key);
		} catch (AllreadyInUseException ae) {
			if (log.isDebugEnabled()) {
				logDebug("key is locked " + key + " " + ae);
			}
			// Both failures are logged and rethrown; exceptions raised inside download's own try
			// block are caught there and do not reach this point.
			throw ae;
		} catch (Exception e) {
			logDebug("download failed " + key
					+ " and remove sesion from session manager " + e);
			throw e;
		}
	}

	private void download() {
		// Stays false on any early return or exception, which makes the finally block report a
		// failure.
		boolean completeSync = false;
		FetchPipe pipe = null;
		try {
			
			// Первая часть метода: отсылка запроса Sync Metadata
			_actualizeSessionTicker();
			
			logDebug("1. getPeerSyncVersion" + this.syncTask.getPeerInfo().getId());
			// Stored version for this peer, sent in the metadata request; since each received
			// replica updates it, a run after a failure sends the last version recorded.
			long syncVersion = BOReplicationService.getInstance().getPeerVersion(
					this.syncTask.getPeerInfo());
			
			logDebug("2. Open Pipe to" + this.syncTask.getPeerInfo().getId());
			String peerId = service.getPeerManager().getMyInfo().getId();
			// Client end of the PIPE_HANDLER_SYNC pipe on which SyncUploadMgr accepts connections.
			PipeClientSocket fpcs = new PipeClientSocket(peerId, "PIPE_HANDLER_SYNC",
					service.getDomain(), false);
			IPipe p = fpcs.open(this.syncTask.getPeerInfo().getId());
			logDebug("2.1 Pipe Opened = " + p.getPipeId());
			_actualizeSessionTicker();
			pipe = new FetchPipe(p, this);
			logDebug("3. Send HandShake");
			pipe.send(new FetchHandShake());
			logDebug("4. Handshake receiving");
			IFetchMessage msg = pipe.read();
			_actualizeSessionTicker();
			// Any reply other than a handshake ends the download as a failure.
			if (!(msg instanceof FetchHandShake)) {
				logDebug("4. Receiving handShake - received wrong packet -> return");
				return;
			}
			logDebug("5. Metadata request send version=" + syncVersion);
			pipe.send(new SyncMetadataRequest(syncVersion));

			byte buf1[] = null;
			logDebug("6. Receive metadata entries ------------------------------------------------");
			
			// Начало получения Sync Metadata
			while ((buf1 = pipe.receiveBuffer()) != null) {
				// A null or empty buffer ends the metadata stream.
				if ((buf1 != null) && (buf1.length == 0)) break;
				
					List<ReplicaInfo> myReplicaListMetadata = ReplicaInfoBuffer.deserealizeMetadata(buf1);
					
					for (ReplicaInfo repOut : myReplicaListMetadata) {
								
					_actualizeSessionTicker();
				
					// Вставляем ReplicaInfo в QueueManager, тот в свою очередь в БД.
					service.getQueueManager().insertInboundReplicaFMA(repOut);
				
					// The version is stored after each replica's insert, so a failure partway
					// through a buffer keeps the versions of replicas already inserted.
					_actualizeSessionTicker();
								
					// Записываем версию последней импортированной реплики
					BOReplicationService.getInstance().setPeerVersion(this.syncTask.getPeerInfo(),
							repOut.getVersion());
					logDebug("7. next version=" + repOut.getVersion()
							+ " replica " + repOut.dump());					
				}
			}
			logDebug("8. Finished Download");
			completeSync = true;
		} catch (Exception e) {
			log.debug("ses:" + getSessionId() + ">", e);
			log.error("ses:" + getSessionId() + ">", e);
		} finally {
			try {
				// The outcome goes to the manager before the pipe is closed; the inner finally
				// closes the pipe even if the report throws.
				if (!completeSync) {
					// проблемы? тогда вернуть назад в очередь.
					syncDownloadMgr.returnToQueueExc(syncTask.getPeerInfo());
				} else {
					syncDownloadMgr.clearExcNumber(syncTask.getPeerInfo());
				}
			} finally {
				StreamUtils.closeFetchPipe(pipe);
			}
		}
	}
}
