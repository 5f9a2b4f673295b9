/*
 * Runs one peer-to-peer replication service for a domain: the constructor turns the caller's id,
 * the security mode and the peer group id into a hashed service id and prepares a home folder for
 * it, and create() reads the property file and builds the sub-managers in a fixed order, recording
 * each in the executives list. start() launches the service thread, whose run() hands the managers
 * to the shared thread pool, registers for rendezvous events, announces presence and then
 * repeatedly calls the queue manager's handle(). The replicate and send methods store data through
 * the storage manager and queue it as outbound replicas. Presence is exchanged as serialized
 * PresenceInfo objects through a QueryResponse, and incoming ones register peers with the peer
 * manager. destruct() tears the components down in reverse creation order, while the static fields
 * (service registry, home folder, size and timing settings, reconnect counters) are shared by
 * every instance in the process.
 */
package com.belmemex.p2prs;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.bo.BOReplicationService;
import com.belmemex.p2prs.channel.ReplicaPieceProcessor;
import com.belmemex.p2prs.client.IReplicationClient;
import com.belmemex.p2prs.client.ReplicationClientFactory;
import com.belmemex.p2prs.dispatch.EventDispatcher;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.fetch.FetchDownloadMgr;
import com.belmemex.p2prs.fetch.FetchMgr;
import com.belmemex.p2prs.fetch.FetchUploadMgr;
import com.belmemex.p2prs.peer.IPeerManager;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.peer.PeerManagerFactory;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.queue.QueueManagerFactory;
import com.belmemex.p2prs.replica.IReplicaManager;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.replica.ReplicaManagerFactory;
import com.belmemex.p2prs.session.BaseManager;
import com.belmemex.p2prs.storage.IStorageManager;
import com.belmemex.p2prs.storage.StorageManagerFactory;
import com.belmemex.p2prs.sync.SyncDownloadMgr;
import com.belmemex.p2prs.sync.SyncUploadMgr;
import com.belmemex.p2prs.transport.ClientServerFactory;
import com.belmemex.p2prs.transport.INetFactory;
import com.belmemex.p2prs.utils.IRunnableManager;
import com.belmemex.p2prs.utils.ThreadManager;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.domain.DomainState;
import com.belmemex.p2ptl.domain.DomainStateEvent;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.domain.IDomainStateListener;
import com.belmemex.p2ptl.domain.IRendezVousListener;
import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.p2ptl.domain.RendezVousEvent;
import com.belmemex.p2ptl.platform.KnownPeers;
import com.belmemex.p2ptl.query.IQueryHandler;
import com.belmemex.p2ptl.query.QueryEvent;
import com.belmemex.p2ptl.query.QueryResponse;
import com.belmemex.p2ptl.security.SecurityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;

import net.jxta.protocol.PeerAdvertisement;

/**
 * Replication service implementation.
 */
final class ReplicationServiceImpl extends ThreadManager implements IRendezVousListener, IReplicationService,
		IQueryHandler {
	
	private static final Log	log										= LogService
																				.getLog(ReplicationServiceImpl.class);

	/**
	 * Folder name placed under the runtime directory when building the shared home path, both in
	 * setRsHome and in readPropertySettings.
	 */
	public static final String	RS_HOME									= "rsvc";
	
	/**
	 * Per-instance folder, rsHome/serviceId, made in the constructor; create() builds the database
	 * path "rsdb" inside it.
	 */
	private File				rsObjHome								= null;
	/**
	 * Shared base folder for all services; setRsHome assigns it only on its first effective call,
	 * so later calls leave it unchanged.
	 */
	private static File			rsHome									= null;
	
	/**
	 * Last rendezvous status seen by handle(); it is logged and overwritten there and not used to
	 * choose any branch.
	 */
	private int					prevRdvEvent							= 4;
	
	/**
	 * Part of the hashed service id, so the same id in secure and unsecure mode yields two
	 * different services and home folders.
	 */
	private boolean				secureMode								= true;
	
	private boolean tlsEnabled = false;

	//
	//	PROPERTIES

	/** Runtime directory property. */
	private static final String	APP_RUNTIME_DIR									= "app.runtime.dir";
	/**
	 * The property file name doubles as the key prefix: readPropertySettings looks up
	 * "ReplicationServiceImpl." plus each key below.
	 */
	private static final String REPLICATIONSERIVCE_PROPERTIES_FILE 			= "ReplicationServiceImpl";
	private static final String REPLICATIONSERIVCE_PROPERTIES_PREFIX 		= REPLICATIONSERIVCE_PROPERTIES_FILE;
	
	/** Home location property. */
	private static final String REPLICATIONSERIVCE_PROPERTIES_RSHOME 		= "database.location";
	private static final String REPLICATIONSERVICE_PROPERTIES_DATABASEDRIVER = "database.driver";
	private static final String REPLICATIONSERVICE_PROPERTIES_DATABASEJDBCSUBPROTOCOL = "database.JDBCSubprotocol";
	private static final String REPLICATIONSERVICE_PROPERTIES_DBADDITIONALPROPS = "database.additionalConnectionProperties";
	private static final String REPLICATIONSERVICE_PROPERTIES_REPLICAREALTIMESIZE = "replica.realTimeSize";
	private static final String REPLICATIONSERVICE_PROPERTIES_REPLICAANNOUNCESENDWAIT = "replica.announceSendWait";
	/**
	 * Parsed with Integer.parseInt into reconnect_announce_max, so it must be present and numeric
	 * or readPropertySettings throws NumberFormatException.
	 */
	private static final String REPLICATIONSERVICE_PROPERTIES_RECONNECTANNOUNCE = "replica.recconect_announce";
	
	///	END OF PROPERTY READING


	private String					dbSubName							= null;
	/**
	 * Overwritten in create() by the configured value, which is null when the key is absent from
	 * the property file.
	 */
	private String 			dbSubProtocol	= "";
	private String 					dbDriver			= "";
	
	//	Less then this size of the replica is considered for insertion in real-time		
	static Integer replicaRTSize = null;
	
	//the time between announce calls, in milliseconds
	static Integer announceSendWait = null;
	
	//
	//	END OF PROPERTIES
	
	private IDomain					domain								= null;
	/**
	 * Hex MD5 string from createServiceId; it names the home folder and the service thread and is
	 * the key for duplicate checks in exists().
	 */
	private String					serviceId							= null;
	private INetFactory				netFactory							= null;

	/** Vector<IDestructive> components. */
	private Vector					executives							= new Vector<IDestructive>();

	// RS's services. Used to wrap access to underlying objects.

	/** Peer manager. */
	private IPeerManager			peerManager							= null;
	/** Queue maanger. */
	private IQueueManager			queueManager						= null;
	/** Storage manager. */
	private IStorageManager			storageManager						= null;
	/** Replica manager. */
	private IReplicaManager		replicaManager				= null;
	/** Event dispatcher. */
	private EventDispatcher			eventDispatcher						= null;

	/** Replica piece processor */
	ReplicaPieceProcessor replicaBitMaskProcessor	= null;
	
	/** Presence advertisement service. */
	private QueryResponse presenceService = null;

	/** Replication client. */
	private IReplicationClient replicationClient = null;

	/**
	 * Built near the end of create(); destruct() and isEnabled() dereference it.
	 */
	private DomainStateListener domainStateListener = null;

	// ATTRIBUTES
	// attribute for PeerInfo
	private static final String		PEER_INFO							= "_PI";
	// attribute for Creation Time
	private static final String		CREATION_TIME						= "_TM";
	private static long				onLineTime							= 0;
	/**
	 * Captured once when the class loads and shared by every instance, so getStartTime() returns
	 * the class load time rather than a per-service time.
	 */
	private static long				startTime							= ReplicaInfo
																				.getCurrentTime()
																				.getTimeInMillis();
	// Services collection.
	private static Vector<IReplicationService>			services						= new Vector<IReplicationService>(
																				11);
	
	/**
	 * Set in create() to "replication." followed by the database sub-name.
	 */
	private String					sourceName							= null;

	private FetchDownloadMgr fetchDownloadMgr;
	private FetchUploadMgr fetchUploadMgr;
	
	private SyncDownloadMgr syncDownloadMgr;
	private SyncUploadMgr syncUploadMgr;
	
	/**
	 * Fixed value reported by getReplicationServiceVersion().
	 */
	private static int				replicationServiceVersion			= 2;

	public ReplicationServiceImpl(String id, IDomain domain, boolean secureMode) {
		RSErrMessage.throwNullPointerException(id);
		RSErrMessage.throwNullPointerException(domain);
		Logger.trace(this, "CTOR: " + id + "| within: " + domain.getName()
				+ "| domain enabled: " + domain.isEnabled());

		// The shared home is resolved from properties the first time any service is built;
		// serviceId is still null here, and setRsHome does not use it.
		if (rsHome == null) {
			setRsHome(null, serviceId);
		}

		this.domain = domain;
		this.secureMode = secureMode;
		// Depends on domain and secureMode, so it must run after both are set; equal inputs always
		// give the same id and therefore the same home folder across restarts.
		serviceId = createServiceId(id, domain, secureMode);

		// Only services that finished create() are in the registry, so this refuses a second live
		// service with the same id but not one that was merely constructed.
		if (ReplicationServiceImpl.exists(serviceId)) {
			RSErrMessage.throwIllegalStateException();
		}

		// May rename a leftover database folder into place before making the folder (see
		// recreateReplicationDb).
		rsObjHome = ReplicationServiceImpl.createHome(serviceId);
	}
	
	/**
	 * Destructor.
	 */
	@Override
	public void destruct() {
		// Teardown order: leave the registry, stop the replica manager, stop the thread via the
		// superclass, unregister from the domain, drop the domain listener, announce
		// unavailability, then destruct the components in reverse order. Each step catches its own
		// failures so the later steps still run.
		Logger.normal(this, "RS is destructing: " + getServiceId());

		// Removed first so exists() stops reporting this id while the rest of the teardown runs.
		services.remove(this);
		Logger.trace(this, "{ DTOR FM: " + Runtime.getRuntime().freeMemory());

		//Replica manager is stopped first
		if (replicaManager != null) {
			((BaseManager)replicaManager).stop();
		}

		super.destruct();

		try {
			domain.unregister(this);
		}
		catch (Exception e) {
			Logger.warning(this, e.getMessage());
		}

		try {
			// Catching RuntimeException also covers a create() that failed before the listener was
			// built, when the field is still null.
			domainStateListener.destruct();
		}
		catch (RuntimeException ex) {
			Logger.warning(this, ex);
		}

		try {
			if (presenceService != null) {
				// Sends a final "not available" presence while the presence service still exists;
				// clearing the field then makes later announce() calls return at once.
				announce(false);
				presenceService = null;
			}
		}
		catch (Exception e) {
			Logger.error(this, e);
		}

		if (executives != null) {
			// Walks backwards, so the replication client, added last, is destructed first and the
			// storage manager, added first, last.
			for (int i = executives.size() - 1; i >= 0; i--) {
				try {
					((IDestructive)executives.get(i)).destruct();
				}
				catch (Exception e) {
					Logger.warning(this, e);
				}
			}

			executives.clear();
			// A null list makes any later create() or start() on this instance throw
			// IllegalStateException, so a destructed service cannot be revived.
			executives = null;
		}

		System.gc();

		Logger.trace(this, "} DTOR FM: " + Runtime.getRuntime().freeMemory());

		Logger.normal(this, "RS's destructed: " + getServiceId());
	}

	/**
	 * Create service components.
	 * @throws Exception
	 */
	public void create()
			throws Exception {
		// Allowed only once on a fresh instance: the list is null after destruct() and non-empty
		// after an earlier create().
		if ((executives == null) || (!executives.isEmpty())) {
			throw new IllegalStateException();
		}

		Logger.normal(this, "RS is creating: " + getServiceId());

		try {
			//  Database.
			HashMap replicationServiceImplProps = ReplicationServiceImpl.readPropertySettings(ClassProperties.getClassProperties(ReplicationServiceImpl.class, REPLICATIONSERIVCE_PROPERTIES_FILE, false));

			dbDriver = (String) replicationServiceImplProps.get(REPLICATIONSERVICE_PROPERTIES_DATABASEDRIVER);
			dbSubProtocol = (String) replicationServiceImplProps.get(REPLICATIONSERVICE_PROPERTIES_DATABASEJDBCSUBPROTOCOL);
			
			String temp = (String) replicationServiceImplProps.get(REPLICATIONSERVICE_PROPERTIES_REPLICAREALTIMESIZE);
	
			// replicaRTSize is static, so a configured value applies to every service in the
			// process; if the key is absent the previous value, possibly null, is kept.
			if(temp != null){
				replicaRTSize = Integer.valueOf(temp);
			}
			
			// Used as the pause between announce rounds; with no setting it defaults to 5000 ms.
			temp = (String) replicationServiceImplProps.get(REPLICATIONSERVICE_PROPERTIES_REPLICAANNOUNCESENDWAIT);
			
			if(temp != null){
				announceSendWait = Integer.valueOf(temp);
			} else {
				//default is 5 seconds
				announceSendWait = Integer.valueOf(5 * 1000);
			}	
			
			Properties dbProps = new Properties();
			String dbAddProps = (String) replicationServiceImplProps.get(REPLICATIONSERVICE_PROPERTIES_DBADDITIONALPROPS);
				
			netFactory = new ClientServerFactory();

			// Only derived when no name was preset through setDbSubName; the additional connection
			// properties are parsed only in this branch, so the key must then be configured, or
			// the split fails and the catch below destructs the service.
			if (dbSubName == null) {
				dbSubName = rsObjHome.getAbsolutePath() + java.io.File.separator.toCharArray()[0] + "rsdb";
				
				// Items are split on "}" and each on ",", and the key drops its first character:
				// "{create,true}{user,rs}" gives items "{create,true" and "{user,rs", hence
				// create=true and user=rs; the trailing empty string is removed by split.
				String items[] = dbAddProps.split("}");
				
				for(int itemCtr=0; itemCtr < items.length; itemCtr++){
					String keyValuePair[] = items[itemCtr].split(",");
					dbProps.setProperty(keyValuePair[0].substring(1), keyValuePair[1]);
				}
			}

			sourceName = "replication." + dbSubName;
			
			
			//
			// CREATE Sub-Systems
			//

			// Storage manager.
			storageManager = StorageManagerFactory
					.newStorageManager(this);
			executives.add(storageManager);

			// Peer manager.
			peerManager = PeerManagerFactory.newPeerManager(this);

			//StorageManager create dir..
			storageManager.makeDirectory(peerManager.getMyInfo());
			
			executives.add(peerManager);

			// Queue maanger.
			queueManager = QueueManagerFactory.newQueueManager(this);
			executives.add(queueManager);
		
			BOReplicationService.create(this, queueManager);		
			FetchMgr.create(this, queueManager);		
			
			fetchDownloadMgr = new FetchDownloadMgr(this);
			executives.add(fetchDownloadMgr);
			fetchUploadMgr = new FetchUploadMgr(this);
			executives.add(fetchUploadMgr);
			
			syncDownloadMgr = new SyncDownloadMgr(this);
			executives.add(syncDownloadMgr);
			syncUploadMgr = new SyncUploadMgr(this);
			executives.add(syncUploadMgr);
			
			
			// Replica manager.
			replicaManager = ReplicaManagerFactory.newReplicaManager(this);
			executives.add(replicaManager);

			// Replica piece processor
			replicaBitMaskProcessor = new ReplicaPieceProcessor(this);
			executives.add(replicaBitMaskProcessor);
			
			// Event dispatcher.
			eventDispatcher = EventDispatcher.newEventDispatcher(this);
			executives.add(eventDispatcher);

			// Presence service.
			presenceService = new QueryResponse(serviceId, domain, this, true);
			executives.add(presenceService);

			// Replication client.
			replicationClient = ReplicationClientFactory.newReplicationClient(this);
			executives.add(replicationClient);

			// Runs after the replication client is created and added.
			queueManager.updateClient();
			
			domainStateListener = new DomainStateListener(domain);

			// The domain listener is registered last, after every component it touches exists.
			domain.register(domainStateListener);
		}
		catch (Exception e) {
			// Destructs whatever was already built, then rethrows; services.add below is skipped,
			// so a failed service never appears in exists().
			Logger.error(this, e);

			destruct();

			throw e;
		}

		services.add(this);

		Logger.normal(this, "RS's been created: " + getServiceId());
	}

	/**
	 * Start RS.
	 */
	public void start() {
		// Requires a completed create() and a thread that is not already alive.
		if (isAlive() || (executives == null) || (executives.isEmpty())) {
			RSErrMessage.throwIllegalStateException();
		}

		Logger.trace(this, "{ start() of " + getServiceId());

		// Starts the service thread through ThreadManager, passing the service id.
		super.start(serviceId);

		Logger.trace(this, "} start() of " + getServiceId());
	}

	/**
	 * @param priority
	 */
	public void setPriority(int priority) {
		// Only components that implement IRunnableManager get the priority; a failure on one is
		// logged and the loop continues with the rest.
		for (int i = 0; i < executives.size(); i++) {
			try {
				Object element = executives.get(i);

				if (element instanceof IRunnableManager) {
					((IRunnableManager)element).setPriority(priority);
				}
			}
			catch (Exception ex) {
				Logger.error(this, ex);
			}
		}
	}

	/**
	 * Replicate replica.
	 * @param replica - data
	 * @param id - replica identifier
	 * @param prio - replication priority
	 * @return
	 */
	public ReplicaInfo replicate(byte[] replica, String id, byte prio,
			boolean zipe)
			throws Exception {
		// Rejects an empty array; the data is saved first, and its stored size drives the private
		// replicate, with null targets.
		RSErrMessage.throwNullPointerException(replica);
		RSErrMessage.throwNullPointerException(id);

		if (replica.length == 0) {
			RSErrMessage.throwRuntimeException(RSErrMessage.INVALID_DATALEN);
		}

		ReplicaInfo replInfo = new ReplicaInfo(peerManager.getMyInfo(), id);
		replInfo.setPrio(prio).setZipe(zipe);
		replicate(null, replInfo,

		storageManager.saveReplica(replica, replInfo, false));

		return replInfo;
	}

	/**
	 * Replicate file.
	 * @param targets - list of replication targets
	 * @param file - data
	 * @param prio - replication priority
	 * @return
	 */
	public ReplicaInfo replicate(Collection targets, File file,
			byte prio, boolean zipe)
			throws Exception {
		// A missing or zero-length file is rejected before saving; the replica id is the file's
		// name.
		RSErrMessage.throwNullPointerException(file);

		if (!file.exists() || 0L == file.length()) {
			RSErrMessage.throwRuntimeException(RSErrMessage.INVALID_DATALEN);
		}

		ReplicaInfo replInfo = new ReplicaInfo(peerManager.getMyInfo(), file
				.getName());
		replInfo.setPrio(prio).setZipe(zipe);

		replicate(targets, replInfo,

		storageManager.saveReplica(file, replInfo, false));

		return replInfo;
	}

	/**
	 * Replicate stream.
	 * @param replica - data
	 * @param id - replica identifier
	 * @param prio - replication priority
	 * @return
	 */
	public ReplicaInfo replicate(InputStream replica, String id,
			byte prio, boolean zipe)
			throws Exception {
		// No length check here: an empty stream saves zero bytes, and the private replicate then
		// deletes the file and throws NOTHING_PROCESS.
		RSErrMessage.throwNullPointerException(replica);
		RSErrMessage.throwNullPointerException(id);

		ReplicaInfo replInfo = new ReplicaInfo(peerManager.getMyInfo(), id);
		replInfo.setPrio(prio).setZipe(zipe);

		replicate(null, replInfo,

		storageManager.saveReplica(replica, replInfo, false));

		return replInfo;
	}

	/**
	 * Send replica to a single peer.
	 * @param peerInfo - targe peer
	 * @param replica - data
	 * @param id - replica identifier
	 * @param prio - replication priority
	 * @return
	 */
	public ReplicaInfo send(PeerInfo peerInfo, InputStream replica,
			String id, byte prio, boolean zipe)
			throws Exception {
		// Marks the replica as not multi and wraps the single peer in a one-element target list.
		RSErrMessage.throwNullPointerException(peerInfo);
		RSErrMessage.throwNullPointerException(replica);
		RSErrMessage.throwNullPointerException(id);

		Logger.trace(this, "{ send() to " + peerInfo);

		ReplicaInfo replInfo = new ReplicaInfo(peerManager.getMyInfo(), id);
		replInfo.setPrio(prio).setZipe(zipe).setMulti(false);

		Vector targets = null;

		if (peerInfo != null) {
			targets = new Vector(1);
			targets.add(peerInfo);
		}

		replicate(targets, replInfo,

		storageManager.saveReplica(replica, replInfo, false));

		Logger.trace(this, "} send()");

		return replInfo;
	}

	/**
	 * Send replica to a collection of peers.
	 * 
	 * @param peerInfoList -
	 *            collection of peers. Can be empty list.
	 * @param replica -
	 *            data
	 * @param id -
	 *            replica identifier
	 * @param prio -
	 *            replication priority
	 * @return null if the collection is empty
	 */
	public ReplicaInfo send(Collection peerInfoList,
			InputStream replica, String id, byte prio, boolean zipe)
			throws Exception {
		// An empty collection returns null before the stream is read or anything is saved.
		RSErrMessage.throwNullPointerException(peerInfoList);
		RSErrMessage.throwNullPointerException(replica);
		RSErrMessage.throwNullPointerException(id);

		if (peerInfoList.isEmpty()) {
			return null;
		}

		Logger.trace(this, "{ send() to collection of peers N: "
				+ peerInfoList.size());

		ReplicaInfo replInfo = new ReplicaInfo(peerManager.getMyInfo(), id);
		replInfo.setPrio(prio).setZipe(zipe).setMulti(false);

		replicate(peerInfoList, replInfo,

		storageManager.saveReplica(replica, replInfo, false));

		Logger.trace(this, "} send()");

		return replInfo;
	}

	/**
	 * Save data to local storage and insert it in the queue.
	 * @param targets - list of peer where replica should be copied
	 * @param replInfo - ID, etc.
	 * @return
	 */
	synchronized private boolean replicate(Collection targets,
			ReplicaInfo replInfo, long size)
			throws Exception {
		
		// Synchronized so concurrent replicate and send calls on one instance queue their replicas
		// one at a time; size is the byte count returned by saveReplica.
		if (size > 0) {
			replInfo.setSize(size).setDlst(true);

			// Small replicas are promoted to priority 64 when both limits hold: with replicaRTSize
			// 50000, size 20000 is below 102400 and 50000 and is promoted, while size 60000 keeps
			// its priority. Sizes of 100 KiB or more are never promoted, whatever is configured,
			// and a null setting disables promotion.
			if (replicaRTSize != null && size < (100 * 1024) && size < replicaRTSize) {

				//This is an equivalent of real time
				replInfo.setPrio((byte) 64);

			}

			// The CRC is optional: it is stored only when the storage manager returns a checksum.
			CRC32 crc32 = storageManager.calcCRC32(replInfo);
			if ( null != crc32 ) replInfo.setCrc(crc32.getValue());

			// Piece count is computed after the size is set, because it is derived from it.
			replInfo.calcPieceNbr();

			try {
				// If queueing fails, the stored file is deleted before the exception is rethrown,
				// so no saved data is left behind without a queue entry.
				queueManager.insertOutboundReplica(targets, replInfo);
			}
			catch (Exception e) {
				File file = storageManager.getReplica(replInfo);
				Logger.warning(this,
						"Delete replica data due to exception: "
								+ file.getAbsolutePath());
				file.delete();
				// re-throw exception
				throw e;
			}
		}
		else {
			// Zero or negative size: the saved file is removed and NOTHING_PROCESS is raised.
			File file = storageManager.getReplica(replInfo);
			Logger.warning(this, "Delete replica data due to exception: "
					+ file.getAbsolutePath());
			file.delete();
			RSErrMessage.throwRuntimeException(RSErrMessage.NOTHING_PROCESS);
			return false;
		}

		return true;
	}

	/**
	 * Interface method. Wait until the replication thread finishes its work.
	 * @param timeout
	 */
	public void join(long timeout)
			throws InterruptedException {
		// Requires the service thread to exist, i.e. start() has been called.
		RSErrMessage.throwIllegalStateException(thread);

		thread.join(timeout);
	}

	public void run() {
		Logger.trace(this, "{ run()");
		
		try {
			
		//Start replica manager
		ThreadPool.getInstance().performWork(replicaManager, BasicWorkerAdapter.class);
	
		ThreadPool.getInstance().performWork(fetchDownloadMgr, BasicWorkerAdapter.class);
		
		ThreadPool.getInstance().performWork(fetchUploadMgr, BasicWorkerAdapter.class);
		
		ThreadPool.getInstance().performWork(syncUploadMgr, BasicWorkerAdapter.class);
		
		ThreadPool.getInstance().performWork(syncDownloadMgr, BasicWorkerAdapter.class);
		
		ThreadPool.getInstance().performWork(replicaBitMaskProcessor, BasicWorkerAdapter.class);
		
		} catch (Exception e) {
			log.error("start replication server", e);
			destruct();
			return;
		}

		// Registration happens in both branches; an immediate announce is made only when already
		// connected, otherwise the later SUPER_CONNECT event in handle() triggers it.
		if (domain.isConnectedToRendezVous()) {
			domain.register(this);
			announce(true);
		} else {
			domain.register(this);
		}

		while (keepRunning) {
			try {
				// keepRunning is checked again after the wait, so a stop requested during the wait
				// skips the next handle() call.
				waiting(getRandTime());

				if (keepRunning) {
					queueManager.handle();
				}

				Thread.yield();
			}
			catch (InterruptedException ex) {
				// An interrupt ends the loop; any other exception is logged and the loop keeps
				// going.
				Logger.warning(this,
						"Interrupt signal's been received for: " + getName());

				break;
			}
			catch (Exception ex) {
				Logger.error(this, ex);
			}
		}

		Logger.trace(this, "} run()");
	}

	public INetFactory getNetFactory() {
		return netFactory;
	}

	public EventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}

	// i. service delegated acess
	public IReplicaManager getReplicaManager() {
		return replicaManager;
	}

	public IPeerManager getPeerManager() {
		return peerManager;
	}

	public IStorageManager getStorageManager() {
		return storageManager;
	}

	public IDomain getDomain() {
		return domain;
	}

	public IQueueManager getQueueManager() {
		return queueManager;
	}

	public IReplicationClient getReplicationClient() {
		return replicationClient;
	}

	public String getServiceId() {
		return serviceId;
	}

	 
	public String getDbDriver()
	{
		return dbDriver;
	}
	 

	public void setDbDriver(String dbDriver)
	{
		this.dbDriver = dbDriver;
	}
	 
	
	/** Get the sub-name of a database. */
	public String getDbSubName() {
		return dbSubName;
	}

	/** Get the sub-protocol of a database.. */
	public String getDbSubProtocol() {
		return dbSubProtocol;
	}

	/** Set database name. */
	public void setDbSubName(String dbName) {
		dbSubName = dbName;
	}

	/** Set database sub-protocol. */
	public void setDbSubProtocol(String dbSubProtocol) {
		this.dbSubProtocol = dbSubProtocol;
	}


	/**
	 * Create url.
	 * @param subProtocol
	 * @param subName
	 * @return
	 */
	public static StringBuffer createDbUrl(String subProtocol, String subName) {
		// Produces "jdbc:" + subProtocol + ":" + subName, e.g. ("sub", "name") gives
		// "jdbc:sub:name".
		StringBuffer url = new StringBuffer("jdbc:");

		url.append(subProtocol).append(":").append(subName);

		return url;
	}

	/**
	 * Create RS home. Creates the home folder. User is responsible for handling
	 * error cases.
	 * @param serviceId - named space
	 * @return home folder
	 */
	public static File createHome(String serviceId) {
		// The rename attempt runs before mkdirs, so an old database folder can be reused in place
		// of an empty new one; a failed mkdirs raises FAILED_MK_RSIH.
		File file = ReplicationServiceImpl.createHomePath(serviceId);
		ReplicationServiceImpl.recreateReplicationDb(file);

		if (!file.exists()) {
			if (!file.mkdirs()) {
				RSErrMessage.throwRuntimeException(RSErrMessage.FAILED_MK_RSIH);
			}
		}

		return file;
	}
	
	/**
	 * Acts only when the target folder is missing. Among sibling folders under the shared home it
	 * skips those whose name is the id of a live service; if exactly one remains it is renamed to
	 * dbPath and true is returned. E.g. a leftover folder "abc" and a new id "def" make "abc"
	 * become "def". Two or more candidates raise IllegalStateException.
	 */
	private static boolean recreateReplicationDb(File dbPath) {
		if (dbPath.exists()) return false;
		
		File dbParent = dbPath.getParentFile();
		
		if (dbParent == null) return false;

		File[] dbFolderList = dbParent.listFiles(); 
		
		if (dbFolderList == null) return false;
		
		File oldDbFolder = null;
		for (File dbFolder : dbFolderList) {
			if (!dbFolder.isDirectory()) continue;
			
			if (exists(dbFolder.getName())) continue;
			
			if (oldDbFolder != null) {
				IllegalStateException ise = new IllegalStateException("Must be only one DB to recreate. Failed on " + oldDbFolder.getAbsolutePath());
				
				log.error("Error: ", ise); 
				
				throw ise;
			}
			
			oldDbFolder = dbFolder;
		}
		
		if (oldDbFolder != null) {
			Logger.normal("Rename Replication DB from: " + oldDbFolder.getAbsolutePath() + " to: " + dbPath.getAbsolutePath());

			if (!oldDbFolder.renameTo(dbPath)) {
				IllegalStateException ise = new IllegalStateException("Can't rename replication DB from: " + oldDbFolder.getAbsolutePath() + " to: " + dbPath.getAbsolutePath());
				
				log.error("Error: ", ise); 
				
				throw ise;
				
			}
			
			return true;
		}
		
		return false;
	}

	

	/**
	 * Get RS home folder path.
	 * @param serviceId
	 * @return
	 */
	public static File createHomePath(String serviceId) {
		// The shared home must already be set; the result is rsHome/serviceId.
		RSErrMessage.throwNullPointerException(rsHome);
		RSErrMessage.throwNullPointerException(serviceId);

		if (rsHome == null) {
			setRsHome(null, serviceId);
		}

		return new File(rsHome, serviceId);
	}

	/**
	 * Create service ID.
	 * @param id - some suggestion
	 * @param domain
	 * @param secureMode
	 * @return MD5 hash
	 */
	public static String createServiceId(String id, IDomain domain,
			boolean secureMode) {
		RSErrMessage.throwNullPointerException(id);
		RSErrMessage.throwNullPointerException(domain);

		StringBuffer buffer = new StringBuffer(256);

		// Hashes the string id + "_SECURE_" or "_UNSECURE_" + peer group id, e.g. "rs_SECURE_"
		// followed by the group id; getBytes() uses the platform default charset.
		buffer.append(id).append(secureMode ? "_SECURE_" : "_UNSECURE_");
		buffer.append(domain.getPeerGroup().getPeerGroupID());

		byte[] digest = SecurityUtils.md5Hash(buffer.toString().getBytes());

		String serviceId = SecurityUtils.toHexString(digest);
		Logger.trace(ReplicationServiceImpl.class, "RS ID: " + serviceId);

		return serviceId;
	}

	/**
	 * Get RS home folder.
	 * @return
	 */
	public static File getRsHome() {
		return rsHome;
	}

	/**
	 * Set RS home folder.
	 * @param rsH
	 * @return true if value set for the first time
	 */
	public static boolean setRsHome(File rsH, String rsID) {
		// Only the first call that finds rsHome unset takes effect, and the return value tells the
		// caller whether it did.
		boolean set = (rsHome == null);

		if ((set) && (rsH == null)) {
			// The map's "database.location" entry already ends with the configured location
			// (RS_HOME by default), and the next line appends RS_HOME again: a map value of
			// "/run/rsvc" gives "/run/rsvc/rsvc".
			String runTimeDir = (String) readPropertySettings(ClassProperties.getClassProperties(REPLICATIONSERIVCE_PROPERTIES_FILE, REPLICATIONSERIVCE_PROPERTIES_FILE, false, true)).get(REPLICATIONSERIVCE_PROPERTIES_RSHOME);
			rsH = new File (runTimeDir, RS_HOME);
		}

		if (set) {
			rsHome = rsH;

		}
		
		return set;
	}

	/**
	 * Get RS services list.
	 * @return
	 */
	public static Vector getServices() {
		// Returns the shared registry itself, so callers see and can change the live list.
		return services;
	}

	// IRendezVousListener interface.

	/** Presence announcement: tells the known peers whether this peer is available. */
	public void announce(boolean enabled)
	{
		// Does nothing before create() or after destruct(), when no presence service exists.
		if (presenceService == null) {
			return;
		}
		try {
			PeerInfo[] knownPeers = peerManager.getKnownPeers();
			byte[] message = build(enabled);
			// build() also sets the availability flag on this peer's own info before the message
			// is made; if no announce worker is returned, nothing is scheduled.
			if (enabled) {
				// one long-lived worker sends the rounds; it takes over new data while running
				ReplAnnounceWorker2 worker = ReplAnnounceWorker2.getAnnounceWorker(presenceService, knownPeers,
						message, enabled, announceSendWait.longValue());
				if (worker != null) {
					ThreadPool.getInstance().performWork(worker, BasicWorkerAdapter.class);
				}
			} else {
				// the last round is sent at once, before the presence service goes away
				ReplAnnounceWorker.getAnnounceWorker(presenceService, Arrays.asList(knownPeers), message).doAsynchron();
			}
		}
		catch (Exception e) {
			Logger.error(this, e);
		}
	}

	public void handle(RendezVousEvent event) {
		int rdvStatus = event.getStatus();
		Logger.trace(this, "Handle RDV event: " + rdvStatus
				+ "| Prev. RDV event: " + prevRdvEvent);

		switch (rdvStatus) {

			// Every SUPER_CONNECT announces presence; release() is called for both connect kinds.
			case RendezVousEvent.SUPER_CONNECT:
				announce(true);
				release();
				break;

			case RendezVousEvent.SUPER_RECONNECT:
				// Reconnects announce only when the shared counter equals the configured maximum:
				// with a maximum of 3, the 3rd reconnect announces, the counter returns to 0 after
				// reaching 10, and the 13th announces next.
				reconnect_announce_count++;
				if(reconnect_announce_count == reconnect_announce_max){
					announce(true);
				}
				release();
				break;

			default:
				break;

		}
		
		// The counter is static, so reconnects seen by any service in the process advance it.
		if(reconnect_announce_count == 10){
			reconnect_announce_count = 0;
		}
		prevRdvEvent = rdvStatus;	
	}

	/**
	 * Create presence info object.
	 * @return
	 * @throws IOException
	 */
	private byte[] build(boolean available)
			throws IOException {
		Logger.trace(this, "{ build() of " + getServiceId());

		PeerInfo myInfo = peerManager.getMyInfo();

		myInfo.setAvailable(available);
	

		// When no server address is set, this peer's id and address are recorded in KnownPeers
		// before the presence is serialized.
		if (myInfo.getServerAddress() == null)
		{
			KnownPeers.getInstance().update(myInfo.getId(), myInfo.getAddress());
			Logger.trace(this, "Server address's set for: " + myInfo.dump());
		}


		// Java serialization of a PresenceInfo holding this peer's info and the current time.
		PresenceInfo presence = new PresenceInfo(myInfo);
		return presence.serialize();
	}

	 
	// IQueryHandler interface.
	 
	public void processQuery(QueryEvent query, OutputStream out) {

		try
		{
			// deserialize throws RuntimeException on unreadable data, which the catch below logs;
			// a non-PresenceInfo root object returns null instead.
			PresenceInfo presenceInfo = PresenceInfo.deserialize(query);
			if( presenceInfo == null ) {
				log.debug( "Invalid propagation response message" );
				return;
			}

			PeerInfo peerInfo = presenceInfo.peerInfo;
			
			if (log.isDebugEnabled()){
				log.debug("registerPeer() for: " + peerInfo);
			}
			// Peers are accepted when the manager auto-lists or already knows them; accepted peers
			// are added, recorded in KnownPeers and answered with this peer's own presence, while
			// others get no reply.
			if (peerManager.isAutoList() || peerManager.exists(peerInfo))
			{
				peerManager.addPeer(peerInfo);
				KnownPeers.getInstance().update(peerInfo.getId(), peerInfo.getAddress());
				
				out.write((new PresenceInfo(peerManager.getMyInfo())).serialize());
			}
			else
			{
				log.warn("peer not existing!" + peerInfo);
			}
			
		} catch (Exception e) {
			Logger.error(this, e);
		}
	
		
		Logger.trace(this, "} handle() of " + getServiceId());
	}



	
	public void processResponse(QueryEvent query) {
		// Unlike processQuery, deserialize runs outside the try here, so a malformed response
		// propagates its RuntimeException to the caller.
		PresenceInfo presenceInfo = PresenceInfo.deserialize(query);
		
		if( presenceInfo == null ) {
			log.debug( "Invalid propagation response message" );
			return;
		}

		try
		{

			PeerInfo peerInfo = presenceInfo.peerInfo;
			
			if (log.isDebugEnabled()){
				log.debug("registerPeer() for: " + peerInfo);
			}
			
			//If not in automatic add mode i.e. the peer must be in the domain registry list
			if(!peerManager.isAutoList() && !peerManager.exists(peerInfo)){
				log.warn("peer not existing!" + peerInfo);
				return;
			}
		
			peerManager.addPeer(peerInfo);
		}
		catch (Exception ex)
		{
			log.error("registerPeer()", ex);
		}

	}
	
	/**
	 * Get server start time.
	 * @return
	 */
	public long getOnLineTime() {
		return onLineTime;
	}

	/**
	 * Get service start time.
	 * @return
	 */
	public long getStartTime() {
		return startTime;
	}

	/** Is secure mode currently. */
	public boolean isSecureMode() {
		return secureMode;
	}

	/** Is enabled. */
	public boolean isEnabled() {
		// Delegates to the domain listener, which tracks the domain's enabled state.
		return domainStateListener.isEnabled();
	}

	/** Get service home. */
	public File getHome() {
		return rsObjHome;
	}

	/** Does specified replication serice is active. */
	public static boolean exists(String serviceId) {
		IReplicationService rs = null;
		boolean exists = false;

		// Linear scan of the shared registry comparing ids with equals.
		for (int i = 0; i < services.size(); i++) {
			rs = services.get(i);

			if (serviceId.equals(rs.getServiceId())) {
				exists = true;

				break;
			}
		}

		return exists;
	}

	/** Get replication service attributes. */
	public StringBuffer dump() {
		StringBuffer buffer = new StringBuffer(1024);

		buffer.append("\nRS SETTINGS: ").append(serviceId).append("\n");
		buffer.append("\tSuper: ").append(domain.isConnectedToRendezVous()).append("\n");
		buffer.append("\tDomain: ").append(domain.getName()).append("\n");
		buffer.append("\tSecure mode: ").append(secureMode).append("\n");
		buffer.append("\tDomain state: ").append(domain.isEnabled()).append("\n");

		// Inbound totals add the published and temporary counts, while "active inbound" reports
		// only the temporary count.
		int outPubSize = queueManager.getReplicasCount(true, true);
		int outAllSize = queueManager.getActiveReplicasCount(null);
		int inPubSize = queueManager.getReplicasCount(false, true);
		int inTmpSize = queueManager.getReplicasCount(false, false);

		buffer.append("\nQUEUE DETAILS:\n");
		buffer.append("\tOutbound replicas: ").append(outPubSize)
				.append("\n");
		buffer.append("\tInbound replicas: ").append(inPubSize + inTmpSize)
				.append("\n");

		buffer.append("\tActive outbound replicas: ").append(outAllSize)
				.append("\n");
		buffer.append("\tActive inbound replicas: ").append(inTmpSize)
				.append("\n");

		long activeOutTotalSize = queueManager.getReplicasSize(true, null);
		buffer.append("\tActive outbound replicas total size: ").append(
				activeOutTotalSize).append("\n");

		long activeInTotalSize = queueManager.getReplicasSize(false, null);
		buffer.append("\tActive inbound replicas total size: ").append(
				activeInTotalSize).append("\n");

		buffer.append("\nKNOWN PEERS: ");
		buffer.append("\n\tMy info: ")
				.append(peerManager.getMyInfo().dump())
				.append("\n");

		PeerInfo[] info = peerManager.getKnownPeers();
		buffer.append("\tKnown peers: ").append(info.length).append("\n");

		buffer.append("\tPeers state: ").append("\n");

		for (int i = 0; i < info.length; i++) {
			buffer.append("\t\t").append((info[i]).dump()).append("\n");
		}

		return buffer;
	}

	public byte getMaxWorkingThreads() {
		// Fixed at one; setMaxWorkingThreads always refuses a change by returning false.
		return 1;
	}

	public boolean setMaxWorkingThreads(byte threads) {
		return false;
	}

	public boolean isTlsEnabled() {
		return tlsEnabled;
	}

	public void setTlsEnabled(boolean tlsEnabled) {
		this.tlsEnabled = tlsEnabled;
	}

	
	/**
	 * Read preferences
	 * 
	 * @param property holding the values before modification
	 */
	public static HashMap readPropertySettings(Properties properties)
	{
		String runTimeDir = null;
		String rsHome = null;
		
		
		// An empty properties object is replaced by the loaded class properties, and the home
		// becomes the transport layer's home plus a separator plus RS_HOME.
		if(properties.isEmpty())
		{
			properties = ClassProperties.getClassProperties(REPLICATIONSERIVCE_PROPERTIES_FILE,  REPLICATIONSERIVCE_PROPERTIES_FILE, false);	
			runTimeDir = TransportLayer.getInstance().getHome().getAbsolutePath() + File.separator;	
			
			rsHome = runTimeDir + RS_HOME;

		} else {
			// The runtime directory comes from the properties, else the system property of the
			// same name, and is joined to the location without a separator: "/opt/app/" with
			// "data/rs" gives "/opt/app/data/rs" on a '/'-separated system.
			runTimeDir = properties.getProperty(APP_RUNTIME_DIR);
			
			if(runTimeDir == null)
			{
				runTimeDir = System.getProperty(APP_RUNTIME_DIR);
			}			
						
			rsHome = properties.getProperty(REPLICATIONSERIVCE_PROPERTIES_PREFIX + "." + REPLICATIONSERIVCE_PROPERTIES_RSHOME);
						
			if(rsHome == null){
				rsHome = RS_HOME;
			}
			rsHome = runTimeDir + rsHome.replace('/', File.separatorChar);
		}
		
		HashMap<String, String> props = new HashMap<String, String>();
		
		props.put(REPLICATIONSERIVCE_PROPERTIES_RSHOME, rsHome);
		props.put(REPLICATIONSERVICE_PROPERTIES_DATABASEDRIVER, properties.getProperty(REPLICATIONSERIVCE_PROPERTIES_PREFIX + "." + REPLICATIONSERVICE_PROPERTIES_DATABASEDRIVER));
		props.put(REPLICATIONSERVICE_PROPERTIES_DATABASEJDBCSUBPROTOCOL, properties.getProperty(REPLICATIONSERIVCE_PROPERTIES_PREFIX + "." + REPLICATIONSERVICE_PROPERTIES_DATABASEJDBCSUBPROTOCOL));
		props.put(REPLICATIONSERVICE_PROPERTIES_DBADDITIONALPROPS, properties.getProperty(REPLICATIONSERIVCE_PROPERTIES_PREFIX + "." + REPLICATIONSERVICE_PROPERTIES_DBADDITIONALPROPS));
		props.put(REPLICATIONSERVICE_PROPERTIES_REPLICAREALTIMESIZE, properties.getProperty(REPLICATIONSERIVCE_PROPERTIES_PREFIX + "." + REPLICATIONSERVICE_PROPERTIES_REPLICAREALTIMESIZE));
		props.put(REPLICATIONSERVICE_PROPERTIES_REPLICAANNOUNCESENDWAIT, properties.getProperty(REPLICATIONSERIVCE_PROPERTIES_PREFIX + "." + REPLICATIONSERVICE_PROPERTIES_REPLICAANNOUNCESENDWAIT));
		// Side effect on shared state: every call resets the static reconnect maximum used by
		// handle().
		reconnect_announce_max = Integer.parseInt(properties.getProperty(REPLICATIONSERIVCE_PROPERTIES_PREFIX + "." + REPLICATIONSERVICE_PROPERTIES_RECONNECTANNOUNCE));
		
		return props;
	}

	public String getSourceName(){
		return sourceName;
	}
	
	public FetchDownloadMgr getFetchDownloadMgr() {
		return fetchDownloadMgr;
	}
	
	public FetchUploadMgr getFetchUploadMgr() {
		return fetchUploadMgr;
	}
	

	public SyncDownloadMgr getSyncDownloadMgr() {
		return syncDownloadMgr;
	}
	
	public SyncUploadMgr getSyncUploadMgr() {
		return syncUploadMgr;
	}


	public ReplicaPieceProcessor getReplicaPieceProcessor() {
		return replicaBitMaskProcessor;
	}

	public int getReplicationServiceVersion() {
		return replicationServiceVersion;
	}

	/*--------------------------------------------------------------------*/
	private final class DomainStateListener
			extends DomainState
			implements IDomainStateListener {

		DomainStateListener(IDomain domain) {

			super(domain);
		}

		/**
		 * Looks up one advertisement by name in the primary domain and prints the peer id or a
		 * not-found line to standard output; failures are printed, not thrown.
		 */
		public void sendDiscovery(String name){
			PrimaryDomain dom = PrimaryDomain.getInstance();
			
			try {
				PeerAdvertisement advertisement = DiscoveryUtils.discover(dom, name, 1);
				
				if(advertisement != null){
					System.out.println(name +" "+ advertisement.getPeerID().toString());
				} else {
					System.out.println(name + " id wasn't found");
				}
				
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		
		public void handle(DomainStateEvent event) {
			Logger
					.trace(this, "DSE within: " + event.getDomain().getName());

			// The superclass processes the event first; isEnabled, read below, is the field
			// inherited from DomainState.
			super.handle(event);

			if (event.getState() == DomainStateEvent.DISABLED) {
				// On DISABLED, this peer and every known peer are marked with the current enabled
				// flag and the state is announced.
				peerManager.getMyInfo().setAvailable(isEnabled);
				ReplicationServiceImpl.this.announce(isEnabled);

				PeerInfo info[] = peerManager.getKnownPeers();

				for (int i = 0; i < info.length; i++) {
					info[i].setAvailable(isEnabled);
					Logger.trace(this, "NEW PEER STATE: " + (info[i]).dump());
				}

				Logger.trace(this, "Service's disabled of " + ReplicationServiceImpl.this.getServiceId());
			}
			else {
				if (DomainStateEvent.ENABLED == event.getState()) {
					// On ENABLED, only this peer's own flag is updated before announcing; other
					// states need nothing beyond the superclass handling.
					peerManager.getMyInfo().setAvailable(isEnabled);
					ReplicationServiceImpl.this.announce(isEnabled);
					Logger.trace(this, "Service's enabled of " + ReplicationServiceImpl.this.getServiceId());
				}
			}
		}
		
	}

	/** Presense info. */
	private static class PresenceInfo implements java.io.Serializable {

		/**
		 * Serialization version id; it must match on both ends for presence messages to
		 * deserialize.
		 */
		private static final long serialVersionUID = -5856672751149363412L;

		/**
		 * Set when the object is built, so it records when the presence was created on the sending
		 * side.
		 */
		final Calendar creationTime = ReplicaInfo.getCurrentTime();

		final PeerInfo peerInfo;

		private PresenceInfo(PeerInfo peerInfo) {
			this.peerInfo = peerInfo;
		}

		public byte[] serialize() throws IOException {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();

			ObjectOutputStream oOut = new ObjectOutputStream(bOut);

			oOut.writeObject(this);
			oOut.close();

			return bOut.toByteArray();
		}

		public static PresenceInfo deserialize(QueryEvent event) {
			if (null == event) return null;

			try {
				ObjectInputStream oIn = new ObjectInputStream(event.getQuery()) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						// Every class named in the stream, not just the root object, is checked
						// before it is resolved; a rejected name aborts reading with
						// InvalidClassException.
						if (!isPresenceClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in presence message");
						}
						return super.resolveClass(desc);
					}
				};

				Object obj = oIn.readObject();
				oIn.close();

				if (!(obj instanceof PresenceInfo)) return null;

				PresenceInfo presense = (PresenceInfo) obj;
				presense.peerInfo.setId(presense.peerInfo.getId());
				return presense;
			}
			catch( Exception ex ) {
				throw new RuntimeException( ex );
			}
		}

		private static boolean isPresenceClass(String name) {
			// Leading '[' marks are counted and stripped: "[B" or "[[I" (primitive arrays) pass at
			// once, "[Ljava.lang.String;" is reduced to "java.lang.String", and other array forms
			// fail.
			int dims = 0;
			while (dims < name.length() && name.charAt(dims) == '[') dims++;
			if (dims > 0) {
				if (name.length() == dims + 1) return true;
				if (name.charAt(dims) != 'L' || !name.endsWith(";")) return false;
				name = name.substring(dims + 1, name.length() - 1);
			}
			// Allows JDK classes, sun.util.calendar ones that Calendar fields can carry, this
			// code's own package tree and net.jxta classes.
			return name.startsWith("java.") || name.startsWith("sun.util.calendar.")
					|| name.startsWith("com.belmemex.") || name.startsWith("net.jxta.");
		}
	}

	public class rdvStatus implements Runnable{
		
		/**
		 * Prints the time and the primary domain's rendezvous connection state every 5 seconds
		 * without end; an interrupt is printed and the loop continues.
		 */
		public void run()
		{				
			while(true){
				try {
					Thread.sleep(1000 * 5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
					System.out.println(new Date(System.currentTimeMillis()) + " "+ PrimaryDomain.getInstance().getPeerGroup().getRendezVousService().isConnectedToRendezVous() );
			}	
				
		}
	}

	/**
	 * Set by readPropertySettings from the reconnect-announce property and compared against the
	 * counter in handle().
	 */
	static int reconnect_announce_max = 0;
	/**
	 * Shared by all instances; incremented on each SUPER_RECONNECT and reset to 0 when it reaches
	 * 10.
	 */
	private static int reconnect_announce_count = 0;
}
