/*
 * Keeps a persistent queue of incoming invitation acceptances and works through it on one pooled
 * background thread. Callers hand in notifications through addNotification, which stores each one
 * under its key in a synchronized map and rewrites the store file. doAsynchron periodically copies
 * the map, passes each ready entry to runInBackground, and removes the entries that completed
 * without throwing. runInBackground either acknowledges the invitation and registers the accepting
 * peer, or discards the invitation and sends a failure notice back. The queue is serialized after
 * every change and reloaded when the singleton is first built, so pending work survives a restart.
 */
package com.belmemex.workplace.services.invitation;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.database.Personal;
import com.belmemex.models.personal.Invitation;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.RSManager;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.fetch.SourceFetchService;
import com.belmemex.workplace.services.notification.LocalNotification;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.util.NotificationHelper;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;

/**
 * Simple worker processing all pending Acceptances which
 * a collected by the peer. It is ensured that acceptances will be sent. 
 * After sending the acceptance the invitation can be deleted. 
 * 
 *
 */
public class AcceptedNotifiationWorker extends BackgroundWorker {

	private static final Log log = LogService.getLog(AcceptedNotifiationWorker.class);

	/** default value; both sleep times */
	private final static long DEFAULT_SLEEP_TIME = 30000;
	/** default acceptance store file */
	private final static String DEFAULT_FILENAME = "data/acceptance.dat";
	/** where to find plugin properties */
	private final static String PROPERTIES_PREFIX = "acceptanceNotificationWorker"; 
	
	private final static String PROPERTY_SLEEP_TIME = "sleepTime";
	private final static String PROPERTY_SLEEP_TIME_ACCEPTANCE = "sleepTimeAcceptance";
	private final static String PROPERTY_FILENAME = "filename";

	/**
	 * Created lazily by getInstance; creating it also starts the worker loop in the thread pool.
	 */
	private static AcceptedNotifiationWorker instance = null;
	
	/** plugin properties*/
	private static ClassProperties properties = null;
	
	/** sleep time after a full round */
	private static long sleepTime = DEFAULT_SLEEP_TIME; 
	/** sleep time slices between two acceptances */
	private static long sleepTimeAcceptance = DEFAULT_SLEEP_TIME; 

	/** store file for acceptance key/acceptance */
	private static String filename = DEFAULT_FILENAME;
	
	/**
	 * Pending work keyed by acceptance key; all compound access synchronizes on this map, and save
	 * and the worker loop copy it under that lock.
	 */
	private Map<String, NotifactionProcessor> notifications = null;
	
	/**
	 * init must run first because restore reads the file name that init computes from the
	 * configuration.
	 */
	private AcceptedNotifiationWorker() {
		super();
		init();
		try {
			//get initialsiaton if stored acceptances 
			this.notifications = restore();
			// restore falls back to an empty synchronized map when reading fails, so a missing
			// store file on first start just yields an empty queue.
			if(notifications==null) {
				notifications = Collections.synchronizedMap(new HashMap<String, NotifactionProcessor>());
			} else {
				// acceptances already finished in a previous run are collected here
				HashMap<String, NotifactionProcessor> notifications = new HashMap<String, NotifactionProcessor>();
				// Entries already finished in an earlier run are collected into a separate map,
				// because removing them while iterating the live map would break the iteration.
				for (Map.Entry<String, NotifactionProcessor> entry : this.notifications.entrySet()) {
					NotifactionProcessor notificationProcessor = entry.getValue();
					if(notificationProcessor.isFinished()) {
						notifications.put(entry.getKey(), notificationProcessor);
						notificationProcessor.finish();
					}
				}
				//remove the finished acceptances from the stored queue
				removeFromNotifications(notifications);
			}
		} catch (RuntimeException e) {
			log.warn("initialisation from stored acceptance file failed!",e);
		}
		// Registering with the pool starts doAsynchron; a failure here is only logged, so the
		// instance exists but no rounds run.
		try {
			ThreadPool.getInstance().performWork(this, BasicWorkerAdapter.class);
		} catch (Exception e) {
			log.error("AcceptedNotifiationWorker()", e);
		}
	}

	/**
	 * Properties for this plugin
	 */
	private void init() {
		// Both sleep times fall back to 30000 ms when the properties are absent.
		properties = ClassProperties.getClassProperties(
				AcceptedNotifiationWorker.class,
				PROPERTIES_PREFIX, true);

		sleepTime = properties.getLong(PROPERTY_SLEEP_TIME, DEFAULT_SLEEP_TIME);
		sleepTimeAcceptance = properties.getLong(PROPERTY_SLEEP_TIME_ACCEPTANCE, DEFAULT_SLEEP_TIME);

		//read configuraion
		File dataDir = new File(Platform.getInstanceLocation().getURL().getPath());
		// The store path is relative to the platform instance location; for example, an instance
		// location of /ws with the default name gives /ws/data/acceptance.dat.
		filename = dataDir.getAbsolutePath()+File.separator+properties.getProperty(PROPERTY_FILENAME, DEFAULT_FILENAME);
		if(log.isDebugEnabled()) {
			log.debug("Acceptance store logation:"+filename);
		}
	}
	
	/**
	 * @param notifications those which should be removed
	 */
	private void removeFromNotifications(HashMap<String, NotifactionProcessor> notifications) {
		// An empty removal set skips the lock and the file write entirely.
		if (notifications.size()>0) {
			synchronized (this.notifications) {
				for (Map.Entry<String, NotifactionProcessor> entry : notifications.entrySet()) {
					this.notifications.remove(entry.getKey());
				}
				save();
			}
		}
	}

	/**
	 * @return the singleton instance
	 */
	public static synchronized AcceptedNotifiationWorker getInstance() {
		// Synchronized so that concurrent first calls cannot create and start two workers.
		if (instance == null) {
			instance = new AcceptedNotifiationWorker();
		}
		return instance;
	}

	/**
	 * adds a notification to the work list
	 * 
	 * @param notification
	 */
	public void addNotification(AcceptedNotification notification) {
		synchronized (notifications) {
			// A notification with a key that is already queued replaces the old entry and its
			// processor state; the queue is persisted before the lock is released.
			this.notifications.put(notification.getKey(),new NotifactionProcessor(notification));
			save();
		}		
	}

	/**
	 * work through notifications round by round while running
	 * 
	 * @see com.belmemex.core.thread.pool.BackgroundWorker#doAsynchron()
	 */
	public Object doAsynchron() {
		// Each round sleeps first, so even a freshly added notification waits at least one
		// sleepTime; with the 30000 ms defaults and three pending entries, a round lasts at least
		// 30 s plus 3 × 30 s, or 120 s.
		while (isRunning()) {
			try {
				try {
					Thread.sleep(getSleepTime());
				} catch (Exception e) {
					log.error("AcceptedNotifiationWorker. yield > "+getClass().getName(), e);
				}
				HashMap<String, NotifactionProcessor> notifications = null;
				synchronized (this.notifications) {
					// The continue jumps straight back to the sleep at the top of the loop.
					if (this.notifications.size()==0) 
						continue;
					log.debug("AcceptedNotifiationWorker - prepare acceptance notifications size: "+this.notifications.size());
					// A copy is made so the slow sending below runs without holding the lock,
					// letting addNotification proceed meanwhile.
					notifications = new HashMap<String, NotifactionProcessor>(this.notifications);
				}
				//here the ready2send list exists 
				if(notifications!=null) {
					HashMap<String, NotifactionProcessor> sent = new HashMap<String, NotifactionProcessor>();
					for (Map.Entry<String, NotifactionProcessor> entry : notifications.entrySet()) {
						NotifactionProcessor notificationProcessor = entry.getValue();
						boolean failure = false;
						try {
							log.debug("AcceptedNotifiationWorker - start acceptance: "+entry.getKey());
							// The processor's sent state is saved immediately, so a restart after
							// this point restores it as already sent.
							if (notificationProcessor.isReadyForSent()) {
								runInBackground(notificationProcessor.getNotifcation());
								notificationProcessor.sent();
								save();
							}
							log.debug("AcceptedNotifiationWorker - end acceptance: "+entry.getKey());
						} catch (Exception e) {
							failure = true;
							log.warn("AcceptedNotifiationWorker - failure acceptance: "+entry.getKey(), e);
						} catch (Throwable e) {
							failure = true;
							log.warn("AcceptedNotifiationWorker - failure acceptance: "+entry.getKey(), e);
						}
						//only sent notifications are mark sent
						if(!failure) {
							// Any entry whose processing threw nothing, including one that was not
							// ready, is finished and later removed; an entry that threw stays
							// queued and is retried next round.
							sent.put(entry.getKey(),notificationProcessor);
							notificationProcessor.finish();
						}
						
						try {
							// Spaces out consecutive acceptances by sleepTimeAcceptance.
							Thread.sleep(getSleepTimeAcceptance());
						} catch (Exception e) {
							log.error("AcceptedNotifiationWorker. yield > "+getClass().getName(), e);
						}
					}
					//remove all sent notifications from list
					removeFromNotifications(sent);
				}
			} catch (Exception e) {
				log.warn("AcceptedNotifiationWorker.doAsynchron()  > "+getClass().getName() , e);
			}
		}
		// Reached only once isRunning turns false.
		stop();
		return null;
	}
	
	/**
	 * a single notification = acceptance
	 * 
	 * @param n
	 */
	private void runInBackground(AcceptedNotification n) {
		// only when compatible than ...
		if (!(n instanceof AcceptedPeerNotification)) {
			// An acceptance that is not the peer variant is answered with a failure notice: the
			// invitation is discarded, the sender is told, and a local error dialog is shown.
			String senderName = Personal.getAccount().getFullName();
			SourceFetchService.getInstance().discardInvitation(n.getInvitationKey());
			PrepareFailedNotification failedNot = new PrepareFailedNotification(n,senderName);
			log.debug(senderName + "failed to prepare workspace " + n.getClass().toString());
			NotificationServer.getInstance().send(failedNot);
			NotificationHelper.errorNotification(UIPropertiesHelper.getProperty("inviteuser.action.incompatible.error.title"),UIPropertiesHelper.getProperty("inviteuser.action.incompatible.error.message"));				
		} else {
			String invKey = n.getInvitationKey();
			log.debug("Invitation: " + invKey + " accepted from user: " + n.getFullName());
			Invitation inv = null;
			// When no invitation matches the key, nothing further happens and the entry still
			// counts as processed.
			inv = SourceFetchService.getInstance().getInvitationByKey(invKey);
			if (inv != null) {
				IDynamicSpaceAdapter dsAdapter = SpacesService.getInstance().getDynamicSpaceAdapterById(inv.getDomainId());				
				if (dsAdapter != null) {
					String peerId = n.getSourcePeerId();
					PeerInfo pI = null;
					// If the peer manager lookup throws, a bare PeerInfo for the id is used
					// instead.
					try {
						pI = RSManager.getReplicationService().getPeerManager().getInfo(peerId);
					} catch (Exception e) {
						pI = new PeerInfo(peerId);
					}
					if (pI == null) {
						// This exception reaches the worker loop, which marks the entry as failed
						// so it stays queued.
						throw new IllegalStateException("no peerInfo with peerId: " + peerId);
					}
					if (n instanceof AcceptedPeerNotification) {
						AcceptedPeerNotification peerNotification = (AcceptedPeerNotification) n;
						String address = peerNotification.getAddress();
						// The address details carried in the acceptance are copied onto the peer
						// record, and the record is registered as available.
						pI.setAddress(address);
						String serverAddress = peerNotification.getServerAddress();
						pI.setServerAddress(serverAddress);
						pI.setAvailable(true);
						try {
							RSManager.getReplicationService().getPeerManager().addPeer(pI);
						} catch (Exception e) {
							log.error("update peer info", e);
						}
					}
					String fullName = n.getFullName();
					dsAdapter.getDynamicSpace().getName();

					// Only a successful acknowledgement produces a local notice showing the
					// acceptance message.
					boolean acknowlegeInvitation = SourceFetchService.getInstance().acknowlegeInvitation(invKey, n.getAccountId(), pI, fullName);
					if (acknowlegeInvitation) {
						LocalNotification acceptNot = new LocalNotification();
						acceptNot.setMessage(n.getMessage());
						NotificationServer.getInstance().registerNotification(acceptNot);
					}
				} else {
					log.debug("Could not find ws with ID= " + (inv == null ? "" : inv.getDomainId()));
					String targetUser = (inv == null ? "" : inv.getTargetName());
					log.debug("Target user " + targetUser);
					// when failed to prepare a workspace, you should not acknowledge inv.
					String senderName = Personal.getAccount().getFullName();
					// With no workspace found, the invitation is discarded instead of acknowledged
					// and a failure notice goes back to the sender.
					SourceFetchService.getInstance().discardInvitation(invKey);
					PrepareFailedNotification failedNotif = new PrepareFailedNotification(n,senderName);
					NotificationServer.getInstance().send(failedNotif);
				}	
			} 

		}
		
	}

	/**
	 * @return sleep time after a full round
	 */
	protected long getSleepTime() {
		return sleepTime;
	}

	/**
	 * @return sleep time slices between two acceptances
	 */
	protected long getSleepTimeAcceptance() {
		return sleepTimeAcceptance;
	}
	
	/**
	 * @return name of the notifaction store file
	 */
	protected String getFilename() {
		return filename;
	}

	/**
	 * persist notification processor queue
	 */
	private void save() {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// Each save overwrites the whole file with the current queue; errors are only logged,
			// so the in-memory queue stays authoritative.
			fos = new FileOutputStream(getFilename());
			oos = new ObjectOutputStream(fos);
			synchronized (notifications) {
				// The snapshot is written inside the lock so that a concurrent put cannot change
				// the map while it is being serialized.
				oos.writeObject(new HashMap<String, NotifactionProcessor>(notifications));
			}
		} catch (Exception e) {
			log.error("save()", e);
		} finally {
			if(oos!=null) {
				try {
					oos.close();
				} catch (IOException e) {/*ignore*/}
			}
			if(fos!=null) {
				try {
					fos.close();
				} catch (IOException e) {/*ignore*/}
			}
		}
	}
	
	/**
	 * restore notification queue
	 * @return notification queue
	 */
	private Map<String, NotifactionProcessor> restore() {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			// A missing or unreadable file, or a failed cast, lands in the catch and produces an
			// empty queue below.
			fis = new FileInputStream(getFilename());
			ois = new ObjectInputStream(fis);
			Map<String, NotifactionProcessor> readObject = (Map<String, NotifactionProcessor>) ois.readObject();
			return Collections.synchronizedMap(readObject);
		} catch (Exception e) {
			log.error("restore()", e);
		} finally {
			if(ois!=null) {
				try {
					ois.close();
				} catch (IOException e) {/*ignore*/}
			}
			if(fis!=null) {
				try {
					fis.close();
				} catch (IOException e) {/*ignore*/}
			}
		}
		return Collections.synchronizedMap(new HashMap<String, NotifactionProcessor>());
	}
}
