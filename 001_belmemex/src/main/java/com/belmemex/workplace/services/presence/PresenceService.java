/*
 * Holds the process-wide presence state: one service instance plus, in static fields, the primary
 * domain, the connection flag, status listeners, opened dynamic spaces and the account status
 * manager. startup runs the constructor, which creates both managers, reads the initial rendezvous
 * connection and registers for rendezvous events. It then pushes the local status. handle and
 * setEnabled recompute status when connectivity or enablement changes, and setCurrentStatus stores
 * the account's choice and notifies listeners. Because the static fields are set only by the
 * constructor, static helpers such as isEnabled and reportLocalStatusChange depend on startup
 * having run. After shutdown, getInstance throws.
 */
package com.belmemex.workplace.services.presence;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.personal.Account;
import com.belmemex.p2prs.presenceTL.PresensePingWorker;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.domain.IRendezVousListener;
import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.p2ptl.domain.RendezVousEvent;
import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class PresenceService implements IRendezVousListener {

	private static Log log = LogService.getLog(PresenceService.class);

	private static PresenceService service = null;

	private static PrimaryDomain domain;

	private static Collection<DynamicSpace> openedDomains;

	private WorkspaceStatusManager workspaceStatusManager;

	/**
	 * Set by instanceShutdown so that rendezvous events arriving later are ignored. Being volatile
	 * makes the write visible to whichever thread calls handle.
	 */
	private volatile boolean instanceStopped = false;

	private static Collection<IAccountStatusListener> accountStatusListeners;

	private static boolean isConnected = false;

	private static AccountStatusManager accountStatusManager;
	
	public static synchronized void startup() { 
	    service = new PresenceService(); 
		if( isConnected) {
		    announceProfile(true); 
			}
		if (accountStatusManager != null) {
			accountStatusManager.submitUsedPeersToPeerManager();
	    }
		updateStatuses();
		if( log.isDebugEnabled())
		    log.debug( "service is started");
	}
	
	/**
	 * Throws both before the first startup and after shutdown, rather than returning null.
	 */
	public static PresenceService getInstance() {
		if (service == null) {
			String msg = "trying to access destructed presence service";
			log.info(msg);
			throw new RuntimeException(msg);
		}
		return service;
	}
	
	private PresenceService() {
		domain = (PrimaryDomain) TransportLayer.getInstance()
				.getPrimaryDomain();
		if( log.isDebugEnabled())
			log.debug( "creating service");
		isConnected = false;
		// The synchronized wrapper guards single calls only. Compound steps and iteration lock the
		// collection explicitly, as addDynamicSpaceToStatus and getLocalStatus do.
		openedDomains = Collections
				.synchronizedCollection(new ArrayList<DynamicSpace>());
		// Backed by a HashSet, so registering an equal listener twice keeps one entry.
		accountStatusListeners = Collections
				.synchronizedCollection(new HashSet<IAccountStatusListener>());
		accountStatusManager = new AccountStatusManager(this);
		workspaceStatusManager = new WorkspaceStatusManager(this);

		// The initial state is read before register, so later changes arrive through handle and
		// are compared against it.
		isConnected = domain.isConnectedToRendezVous();
		domain.register(this);
		
		if( log.isDebugEnabled())
			log.debug( "initial connection status: " + isConnected);

		if( log.isDebugEnabled())
			log.debug( "service is created");
	}

	public static synchronized void shutdown() {
		if( log.isDebugEnabled())
		    log.debug( "destructing service");
		if (service != null) {
			service.instanceShutdown();
		}
		service = null;
		if( log.isDebugEnabled())
		    log.debug( "service is destructed");
	}

	/**
	 * The flag is raised first so handle returns early while the domain is being unregistered. The
	 * static collections are emptied but kept.
	 */
	private void instanceShutdown() {
		instanceStopped = true;
		domain.unregister(this);
		accountStatusListeners.clear();
		openedDomains.clear();
		workspaceStatusManager.shutdown();
		accountStatusManager.shutdown();
	}

	public void addAccountStatusListener(IAccountStatusListener statusListener) {
		log.debug("add account status listener: " + statusListener);
		accountStatusListeners.add(statusListener);
	}

	public void removeAccountStatusListener(
			IAccountStatusListener statusListener) {
		log.debug("remove account status listener: " + statusListener);
		accountStatusListeners.remove(statusListener);
	}

	public void addDynamicSpaceToStatus(DynamicSpace space) {
		log.debug("add dynamic space to status list: " + space.getName());
		// Holding the lock makes the contains check and the add one step, so concurrent calls
		// cannot insert the same space twice.
		synchronized (openedDomains) {
			if (!openedDomains.contains(space)) {
				openedDomains.add(space);
			}
		}
	}

	public void removeDynamicSpaceFromStatus(DynamicSpace space) {
		log.debug("remove dynamic space from status list: " + space.getName());
		// Removal reports the local status change at once. Adding a space does not.
		openedDomains.remove(space);
		reportLocalStatusChange();
	}

	/**
	 * The local account is answered from a freshly built local status. Every other account comes
	 * from the account status manager.
	 */
	public AccountStatus getAccountStatus(String accountId) {
		AccountStatus status = getLocalStatus();

		if (status.getAccountId() != null
				&& status.getAccountId().equals(accountId)) {
			return status;
		} else {
			return accountStatusManager.getAccountStatus(accountId);
		}
	}

	public AccountStatus getAccountStatusByPeerId(String peerId) {
		AccountStatus status = getLocalStatus();

		if (status.getPeerId() != null && status.getPeerId().equals(peerId)) {
			return status;
		} else {
			return accountStatusManager.getAccountStatusByPeerId(peerId);
		}
	}


	public void handle(RendezVousEvent event) {
		if (instanceStopped) {
			return;
		}
		int rvStatus = event.getStatus();
		if (log.isDebugEnabled())
			log.debug("Got rendezvous connection status event: " + rvStatus);
		// Only SUPER_CONNECT and SUPER_RECONNECT count as connected. Any other event status means
		// disconnected.
		boolean newIsConnected = rvStatus == RendezVousEvent.SUPER_CONNECT || rvStatus == RendezVousEvent.SUPER_RECONNECT ? true : false;
		if (log.isDebugEnabled())  log.debug( "Check if newIsConnected != isConnected: " + newIsConnected + " != " + isConnected);
		// Repeated events with an unchanged state do nothing, so statuses are recomputed only on a
		// real transition.
		if (newIsConnected != isConnected) {
			if (log.isDebugEnabled())
				log.debug("got rendezvous connection status event. connection status changed to: "
								+ newIsConnected);
			isConnected = newIsConnected;
			if( isConnected) {
			    announceProfile(true);
			}
			updateStatuses();
		}
	}

	/**
	 * Get current account status.
	 * @return Current status of logged in account.
	 */
	public static int getCurrentStatus() {
		// The status stays OFFLINE unless the service is both connected and enabled.
		int status = AccountStatus.STATUS_OFFLINE;
		if( log.isDebugEnabled()) log.debug( "getCurrentStatus entered." +
				" isConnected="+isConnected+", isEnabled="+isEnabled());
		if (isConnected && isEnabled()) {
			Account account = Personal.getAccount();
			Integer accountStatus = account.getStatus();
			// On the first read with no stored status, ONLINE is chosen and persisted, so this
			// getter can write to the account.
			if (accountStatus == null) {
				status = AccountStatus.STATUS_ONLINE;
				account.setStatus(status);
				account.store();
			} else {
				status = accountStatus.intValue();
			}
		}
		if( log.isDebugEnabled()) log.debug( "getCurrentStatus return "+status+"." +
				" isConnected="+isConnected+", isEnabled="+isEnabled());
		return status;
	}

	/**
	 * Set current account status.
	 * 
	 * @param status
	 *            Current status of logged in account.
	 */
	public void setCurrentStatus(int status, String statusMessage) {
	    
		Account account = Personal.getAccount();
		Integer newStatus = new Integer(status);
		if( log.isDebugEnabled())
		    log.debug( "setCurrentStatus " + account.getStatus() + " -> " + newStatus);
		// A change in either the status number or the message stores the account and notifies.
		// Identical values cause no work.
		if (!newStatus.equals(account.getStatus()) || !statusMessage.equals(account.getStatusMessage())) {
			account.setStatus(newStatus);
			account.setStatusMessage(statusMessage);
			account.store();
			reportLocalStatusChange();
			handleStatusChange(getLocalStatus());
		}
	}

	public void processAccountPeer(String accountId, String peerId) {
		accountStatusManager.processAccountPeer(accountId, peerId);
	}

	/**
	 * Listeners are copied to an array under the lock and called outside it, so a listener may add
	 * or remove listeners during the callback.
	 */
	static void handleStatusChange(AccountStatus status) {
		if( log.isDebugEnabled())
		    log.debug( "got account status change event - propagate it to all listeners");
		AccountStatusEvent statusEvent = new AccountStatusEvent(status);
		IAccountStatusListener[] accountStatusListenersArray = null;
		synchronized (accountStatusListeners) {
			int count = accountStatusListeners.size();
			accountStatusListenersArray = new IAccountStatusListener[count];
			accountStatusListeners.toArray(accountStatusListenersArray);
		}
		int count = accountStatusListenersArray.length;
		for (int i = 0; i < count; i++) {
			if( log.isDebugEnabled())
			    log.debug( "call statusChanged for " + accountStatusListenersArray[i]);
			accountStatusListenersArray[i].statusChanged(statusEvent);
		}
		boolean isOffline = (status.getStatus() == AccountStatus.STATUS_OFFLINE) ? true : false;
		// Every status except OFFLINE counts as available; BUSY, for example, is passed as true.
		accountStatusManager.updateAvailability( status, !isOffline);
	}

	IDomain getDomain() {
		return domain;
	}

	/**
	 * time goes to the AccountStatus constructor; the no-argument overload passes 0.
	 */
	static AccountStatus getLocalStatus(long time) {
		AccountStatus status = new AccountStatus(time);

		Account account = Personal.getAccount();
		status.setAccountId(account.getAccountId());
		status.setStatus(getCurrentStatus());
		// A null stored message is sent as the empty string.
		if (account.getStatusMessage() != null) {
			status.setStatusMessage(account.getStatusMessage());
		} else {
			status.setStatusMessage("");
		}
		String peerId = account.getLocalComputer().getPeerId();
		status.setPeerId(peerId);

		ObjectId[] ids = null;
		synchronized (openedDomains) {
			// The array is sized and filled under the same lock, so its length matches the number
			// of ids written.
			ids = new ObjectId[openedDomains.size()];
			int i = 0;
			for (DynamicSpace domain : openedDomains) {
				ids[i++] = domain.getId();
			}
			status.setDomains(ids);
		}

		return status;
	}

	static AccountStatus getLocalStatus() {
		return getLocalStatus(0L);
	}

	void handleWorkspaceStatus(String accountId, String peerId, boolean open) {
		String myAccountId = Personal.getAccount().getAccountId();
		// Open messages are always applied. A close message is ignored when it names the local
		// account, for example the same account closing on another peer.
		if (open || !myAccountId.equals(accountId)) {
			accountStatusManager
					.adjustAccountPeers(accountId, peerId, open, true);
		}
	}

	private static void updateStatuses() {
		 if( log.isDebugEnabled())
		     log.debug( "updateStatuses (isConnected=" + isConnected + ", isEnabled=" + domain.isEnabled());
		// This is the same test getCurrentStatus uses, so the report started here agrees with the
		// status listeners receive.
		if (isConnected && domain.isEnabled()) {
			reportLocalStatusChange();
			accountStatusManager.startStatusUpdating();
		} else {
			accountStatusManager.stopStatusUpdating();
		}
		// Listeners are notified in both branches, including when updating stops.
		handleStatusChange(getLocalStatus());
	}

	/**
	 * Any unknown code, as well as OFFLINE, falls to the offline text.
	 */
	public static String getStatusString(int status) {
		String statusStr;
		switch (status) {
		case AccountStatus.STATUS_ONLINE:
			statusStr = WorkplacePlugin
					.getResourceString("PresenceService.status.online");
			break;
		case AccountStatus.STATUS_BUSY:
			statusStr = WorkplacePlugin
					.getResourceString("PresenceService.status.busy");
			break;
		case AccountStatus.STATUS_PENDING:
			statusStr = WorkplacePlugin
					.getResourceString("PresenceService.status.pending");
			break;
		default:
			statusStr = WorkplacePlugin
					.getResourceString("PresenceService.status.offline");
			break;
		}
		return statusStr;
	}

	public static boolean isStarted() {
		return service != null;
	}
	
	public boolean isConnected() {
	    return isConnected;
	}

	static public void announceProfile(boolean connectSpaces) {
	}

	public void setEnabled(boolean enabled) {

		if (log.isDebugEnabled()) {
			log.debug("setEnabled(" + enabled + ")");
		}

		boolean old_enabled= domain.isEnabled();
		if( old_enabled && !enabled) {
		}
		// announceProfile runs before the domain is disabled when turning off, and after it is
		// enabled when turning on.
		if( !enabled) {		    
		    announceProfile( enabled);
		}
		domain.enable(enabled);
		if( enabled) {
			announceProfile( enabled);
			// Asks the ping worker to refresh once the domain is enabled again.
			PresensePingWorker.doRefresh();
		}
		updateStatuses();
	}

	public static boolean isEnabled() {
		return domain.isEnabled();
	}

	Collection<DynamicSpace> getOpenedDomains() {
		return openedDomains;
	}

	public WorkspaceStatusManager getWorkspaceStatusManager() {
		return workspaceStatusManager;
	}

    public static void reportLocalStatusChange() {
		accountStatusManager.reportLocalStatusChange();
	}

	public void sendQueryToOne(String accountId) {
		accountStatusManager.sendQueryToOne(accountId);
	}

}
