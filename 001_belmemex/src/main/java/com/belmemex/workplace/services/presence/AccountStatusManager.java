package com.belmemex.workplace.services.presence;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.NoMoreWorkerThreadsException;
import com.belmemex.database.Personal;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;
import com.belmemex.models.personal.Account;
import com.belmemex.models.personal.ExternalAccount;
import com.belmemex.models.personal.Invitation;
import com.belmemex.models.personal.Peer;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.p2prs.peer.IPeerManager;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.presenceTL.IPeerNotRespondingHandler;
import com.belmemex.p2prs.presenceTL.UIPresenceQueryManager;
import com.belmemex.p2ptl.query.IQueryHandler;
import com.belmemex.p2ptl.query.QueryEvent;
import com.belmemex.p2ptl.query.QueryResponse;
import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.RSManager;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.im.bl.impl.ControllerFacadeImpl;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.invitation.InvitationStatus;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * the account global statuses manager
 */
class AccountStatusManager implements IQueryHandler,
		IPeerNotRespondingHandler
{
	/** log */
	private static Log log = LogService.getLog(AccountStatusManager.class);

	private QueryResponse queryResponse;

	/** account global statuses list */
	private Map<String, RemoteState> remoteStates;
	
	/** account to last used peer accountPeer */
	private Map<String, String> accountPeer;
	
	/** account global status updater */
	private AccountStatusUpdater updater;
	
	/** presence service */
	private PresenceService presence;
	
	/**
	 * Class.toString() adds a "class " prefix, so the id reads "IQueryHandler:class
	 * com.belmemex.workplace.services.presence.AccountStatusManager".
	 */
	private static final String QUERY_RESPONSE_ID = "IQueryHandler:"
			+ AccountStatusManager.class;

	private UIPresenceQueryManager mPresenceQueryManager;

	/**
	 * creates new manager
	 * 
	 * @param presence link to PresenceService
	 */
	AccountStatusManager(PresenceService presence)
	{
		log.debug("creating manager");
		this.presence = presence;
		// Single calls are synchronized, but iterating these maps still needs an explicit lock on
		// the map itself, as the methods below take.
		remoteStates = Collections.synchronizedMap(new HashMap<String, RemoteState>());
		accountPeer = Collections.synchronizedMap(new HashMap<String, String>());
		// The updater joins the thread pool at once, but it sends no queries until
		// startStatusUpdating sets it running.
		updater = new AccountStatusUpdater(this);
		try
		{
            // If this fails, the manager cannot receive queries or responses, so construction is
            // aborted with an unchecked exception.
            queryResponse = new QueryResponse(QUERY_RESPONSE_ID,
					presence.getDomain(), this, true);
		} catch(Exception e)
		{
			log.error("AccountStatusManager: Unable to create query-response.", e);
			throw new RuntimeException(
					"AccountStatusManager: Unable to create query-response.", e);
		}
		
		// Query responses and peer timeouts are routed back into this object; shutdown unregisters
		// the timeout handler.
		mPresenceQueryManager = UIPresenceQueryManager.getManager();
		mPresenceQueryManager.setQueryResponseHandler(queryResponse);
		mPresenceQueryManager.addPeerNotRespondingHandler(this);
		
		// Links the local account to the local peer in the store before its status is first looked
		// up.
		final Account account = Personal.getAccount();
		processAccountPeer(account.getAccountId(), account.getLocalComputer()
				.getPeerId());
		
		// Seeds remoteStates with an entry for the local account and wakes the updater.
		getAccountStatus(account.getAccountId());
		log.debug("manager is created");
	}
	
	/**
	 * shuts down the manager
	 */
	public void shutdown()
	{
		// Stop sending first (this also resets every status to 0), then end the updater thread,
		// and only then drop the cached maps.
		stopStatusUpdating();
		updater.quit();
		accountPeer.clear();
		remoteStates.clear();		
		mPresenceQueryManager.removePeerNotRespondingHandler(this);
		
		if(queryResponse != null)
			queryResponse.destruct();
	}
	
	/**
	 * gets account id by peer id
	 * @param peerId peerId
	 * @return account id whose last peer is the given peer, or null
	 */
	private String getAccountIdByPeerId(String peerId)
	{
		if(peerId == null)
			return null;

		// Copying under the lock lets the search run unlocked. updateAccountPeer keeps each peer
		// mapped to at most one account, so the first match is the only one.
		final Map<String, String> accountsPeerCpy;
		synchronized (accountPeer)
		{
			accountsPeerCpy = new HashMap<String, String>(accountPeer);
		}
		
        for (String accountId : accountsPeerCpy.keySet())
		{
            final String tmpPeerId = accountsPeerCpy.get(accountId);
            if(peerId.equals(tmpPeerId))
				return accountId;
		}

		return null;
	}

	/**
	 * Returns null when no account currently maps to the peer. Otherwise, like getAccountStatus,
	 * it may create a placeholder entry.
	 */
	AccountStatus getAccountStatusByPeerId( String peerId)
	{
		final String accountId = getAccountIdByPeerId(peerId);
		if(accountId == null)
			return null;
		
		return getAccountStatus(accountId);
	}
	
	/**
	 * gets known account global status
	 * 
	 * @param accountId account id.
	 * @return known account global status
	 */
	AccountStatus getAccountStatus(String accountId)
	{
		final boolean needRefresh;
		final RemoteState state;
		synchronized (remoteStates)
		{
			// The check and the insert are made under one lock, so two callers cannot both create
			// an entry for the same account.
			if (remoteStates.containsKey(accountId))
			{
				needRefresh = false;
				state = remoteStates.get(accountId);
			} else
			{
				needRefresh = true;
				
				//add account to external account list
				log.debug("add account to external list and updater\n\taccount: "
						+ accountId);

				// Persists an ExternalAccount for a newly seen account; an existing one is reused.
				if (getExternalAccount(accountId) == null){
					final ExternalAccount externalAccount = ExternalAccount
							.newExternalAccountInstance(Personal.getConnection());
					externalAccount.setAccountId(accountId);
					externalAccount.store();
				}
				// Placeholder until a peer answers: status 0 (offline), no domains, and no
				// response yet.
				final AccountStatus status = new AccountStatus();
				status.setAccountId(accountId);
				status.setStatus(AccountStatus.STATUS_OFFLINE);
				status.setDomains(new ObjectId[0]);
				state = new RemoteState();
				state.gotResponce = false;
				state.status = status;
				remoteStates.put(accountId, state);
			}
		}
		
		// The updater is woken only after the remoteStates lock is released, so its monitor is
		// never taken while holding that lock.
		if (needRefresh) updater.refresh();
		
		log.debug("getAccountStatus returns status: " + 
				(state.status != null ? state.status.getStatus() : "null") + 
				" for accountId: " + accountId);
		
		return state.status;
	}
	
	/**
	 * stops automatic update of statuses 
	 */
	void stopStatusUpdating()
	{
		updater.stopUpdate();

		synchronized (remoteStates)
		{
			// Every account drops to status 0, and the response flag is cleared so a later check
			// does not count a stale answer.
			for (RemoteState state : remoteStates.values())
			{
				state.gotResponce = false;
				state.status.setStatus(AccountStatus.STATUS_OFFLINE);
			}
		}
	}
	
	/**
	 * runs automatic update of statuses 
	 */
	void startStatusUpdating()
	{
		updater.startUpdate();
	}
		
	/**
	 * removes rs peers if there no known accounts on it
	 */
    public void killUnusedPeers()
	{
		// Removes every known peer that is absent from getAllUsedPeers. A failed removal is only
		// logged or printed, and the loop goes on.
		final IPeerManager peerManager = RSManager.getReplicationService().getPeerManager();
		final PeerInfo[] knownPeers = peerManager.getKnownPeers();
        final Set<String> usedPeers = new HashSet<String>();
		usedPeers.addAll(getAllUsedPeers());
		// find unused peers
		for (int i = 0; i < knownPeers.length; i++)
		{
            final PeerInfo info = knownPeers[i];
            String peerId = info.getId();
			if(!usedPeers.contains(peerId))
			{
				try
				{
					peerManager.removePeer(info);
				}catch(Exception e)
				{
					if(log.isDebugEnabled()){
						log.debug("Could not remove unused peer : " + info);
					}
					else
					{
						e.printStackTrace();
					}
					
				}
			}
		}
	}

    /**
     * getAllKnownPeers later reads this set back through getOnlyUsedPeersIds.
     */
    public void submitUsedPeersToPeerManager()
    {
    	RSManager.getReplicationService().getPeerManager().addOnlyUsedPeersIds(getAllUsedPeers());
    }
	
    /**
     * Collects the own peer, IM users, dynamic-space users and open invitations. Nulls from these
     * sources are not filtered here; getAllKnownPeers drops them.
     */
    public Set<String> getAllUsedPeers() {
		final IPeerManager peerManager = RSManager.getReplicationService().getPeerManager();
		final PeerInfo peerInfo = peerManager.getMyInfo();
        final Set<String> usedPeers = new HashSet<String>();
		usedPeers.add(peerInfo.getId());
		//add all UserVOs peers ids
        for (Object existingUser : ControllerFacadeImpl
				.getInstance().getAllExistingUsersFromDB())
		{
			usedPeers.add(((UserVO) existingUser).getBelmemexId());
		}
		
		//add all DynamicSpace users peers ids
        for (Object dynamicSpaceAdapter : SpacesService.getInstance().getAllDynamicSpaces())
		{
            for (Object o : ((IDynamicSpaceAdapter) dynamicSpaceAdapter).getDynamicSpace().getUsers())
			{
				if(o instanceof User)
				{
					final User user=(User)o;
					usedPeers.add(user.getLastPeerId());
				}
			}
		}

		//add all Invitation's peers ids
        final IConnection connection = Personal.getConnection();
        // Only invitations that are not STATUS_DONE keep their peer in use.
        Collection invs = connection.getCollectionByOql(Invitation.class,
                "status != $1",
                new Object[]{new Integer(InvitationStatus.STATUS_DONE
                        .getValue())});
        for(Object o :invs)
        {
			if(o instanceof Invitation)
			{
                final Invitation inv=(Invitation)o;
                final String peerId = inv.getPeerId();
				usedPeers.add(peerId);
			}
		}
		return usedPeers;
	}
	
	/**
	 * Used peers minus the own id and null, in the order returned by getSortedByStatus.
	 */
	private Collection<String> getAllKnownPeers() {
		final IPeerManager peerManager = RSManager.getReplicationService().getPeerManager();
		final PeerInfo peerInfo = peerManager.getMyInfo();
        final Set<String> knownPeerIds = new HashSet<String>();
		knownPeerIds.addAll( peerManager.getOnlyUsedPeersIds() );
		knownPeerIds.remove( peerInfo.getId() );
		knownPeerIds.remove( null );
		return peerManager.getSortedByStatus( knownPeerIds );
	}

	/**
	 * sends query for all known peers
	 */
	public void sendQueryToAll()
	{
		if (log.isDebugEnabled())
		{
			log.debug("Sending presence query to all known peers:");
		}

		//Refresh account peers and their corresponding peer id
        final String[] accountIds = remoteStates.keySet().toArray(new String[0]);
		for (String accountId : accountIds)
		{
			getAccountPeer(accountId);
		}

		//The code below will apply the new filter for Peer contained in the PeersManager. 
		//This filter will only return the peers marked as "used" (returned by getAllUsedPeers())
        final Collection<String> peers = getAllKnownPeers();

		// Nothing is sent when no peer remains. Thread-pool errors are logged, and the next cycle
		// tries again.
		if (peers.size() > 0)
		{
			try
			{
				AccountStatus status = PresenceService.getLocalStatus();
				mPresenceQueryManager.reportStatus( status.toString()
						.getBytes(), 
						peers.toArray(new String[peers.size()]), false, false,
                        status.getStatus(), status.getSeqNum());
			} catch (NoMoreWorkerThreadsException e)
			{
				log.error("No more worker threads available", e);
			} catch (InstantiationException e)
			{
				log.error("Worker instantiation exception", e);
			} 
		}
	}

	/**
	 * sends query for specific peer id
	 * 
	 * @param peerId the peerId
	 */
	public void sendQueryToOne(String peerId)
	{
		if (log.isDebugEnabled())
		{
			log.debug("Sending presence query to one peerid:" + peerId);
		}
		if (peerId == null)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Cancel presence query send, peerId is null");
			}
			return;
		}
		
		// The own peer never receives a query.
		if(RSManager.getReplicationService().getPeerManager().isMyPeerId(peerId)){
			log.debug("Do not send to me!");
			return;
		}

		final String[] peers = new String[1];
		peers[0] = peerId;

		try
		{
			AccountStatus status = PresenceService.getLocalStatus();
			mPresenceQueryManager.reportStatus(status.toString()
					.getBytes(), peers, false, true, status.getStatus(), status.getSeqNum());
		} catch (NoMoreWorkerThreadsException e)
		{
			log.error("No more worker threads available", e);
		} catch (InstantiationException e)
		{
			log.error("Worker instantiation exception", e);
		} 
	}

	/**
	 * check which account is available and installs new statuses for accounts
	 * that are offline
	 * 
	 */
	void checkAllStates()
	{
		// An account must answer between two checks to stay online. A response is consumed here,
		// and silence marks the account 0 and publishes the change.
		final RemoteState[] states = remoteStates.values().toArray(new RemoteState[0]);
		for (int i = 0; i < states.length; i++)
		{
            final RemoteState state = states[i];
			updateAvailability( state.status, state.gotResponce );
			if (state.gotResponce)
			{
				state.gotResponce = false;
			} else
			{
				log.debug("account does not respond. mark as offline\n\taccount: "
						+ state.status.getAccountId());
				state.status.setStatus(AccountStatus.STATUS_OFFLINE);
				PresenceService.handleStatusChange(state.status);
			}
		}
	}

	/**
	 * Updates replication service peer's "is up" status. Called every time we
	 * get an update from a peer (through direct notification or polling)
	 * 
	 * @param status
	 *            An account status
	 * @param available
	 *            true if the peer is available
	 */
	void updateAvailability(AccountStatus status, boolean available)
	{
		PeerInfo tmpPeer = null;
		final String peerId = status.getPeerId();
		
		// A failed lookup is treated the same as an unknown peer, and nothing is updated.
		try
		{
			tmpPeer = RSManager.getReplicationService().getPeerManager().getInfo(peerId);
		} catch (Exception e)
		{
			log.debug("No PeerInfo found for peerId " + peerId);
		}

		if (tmpPeer != null)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Updating Peer's Availability to " + available
						+ " from " + tmpPeer.isAvailable()  + 
						" for peer with id " + tmpPeer.getId());
			}
			tmpPeer.setAvailable(available);
			RSManager.getReplicationService().getSyncDownloadMgr().reportStatusChange(tmpPeer);
			
			// The availability and replication version are written back through addPeer. A failure
			// there is only logged.
			tmpPeer.setReplicationVersion(status.getReplicationServiceVersion());
			try
			{
				RSManager.getReplicationService().getPeerManager().addPeer(tmpPeer);
			}catch(Exception e){
				log.warn("Unable to update peer's availability", e);
			}
		}

	}

	/**
	 * notify all accounts about local status change
	 */
	void reportLocalStatusChange()
	{
		if(log.isDebugEnabled()){
			log.debug("reportLocalStatusChange entered");
		}
		
		final AccountStatus newStatus = PresenceService.getLocalStatus();
		if (log.isDebugEnabled())
		{
			log.debug("reportLocalStatusChange newStatus "
					+ (newStatus != null ? newStatus.getStatus() : "null"));
		}

		if (newStatus != null)
		{		
			final IPeerManager peerManager = RSManager.getReplicationService().getPeerManager();
			final PeerInfo[] knownPeers = peerManager.getKnownPeers();
            final Collection<String> peerIds = new ArrayList<String>();;
            final Collection<String> usedIds = this.getAllKnownPeers();

			/*
			 * Unless the local account status is "not available", then we will
			 * send the status to all used peers. They, perhaps, are not
			 * available now. We do this so that they have the local status
			 * soon as they are become available. However, if "not available" is
			 * being sent, then naturally there is no need to send such status
			 * to unavailable peers.
			 */
			if (newStatus.getStatus() != AccountStatus.STATUS_OFFLINE)
			{
				log.debug("send status to ALL");
				peerIds.addAll(usedIds);
			} else
			{				
				PeerInfo tmpPeer = null;
                String peerId;
                // In the offline case only peers the peer manager already knows are considered, so
                // used peers missing from getKnownPeers are skipped.
                for (PeerInfo knownPeer : knownPeers)
				{
					tmpPeer = knownPeer;
					peerId = tmpPeer.getId();
					if (usedIds.contains(peerId) && tmpPeer.isAvailable())
					{
						peerIds.add(peerId);
					} else
					{
						if (log.isDebugEnabled())
						{
							log.debug("peerId: "
									+ peerId
									+ " isKnown: "
									+ usedIds.contains(peerId)
									+ " isAvailable: "
									+ tmpPeer.isAvailable());
						}
					}
				}
			}
			
			log.debug("reportLocalStatusChange. Peers before filter: " + knownPeers.length + ". Peers after filter: " + peerIds.size());
			final String[] peers = peerIds.toArray(new String[peerIds.size()]);
			if (log.isDebugEnabled())
			{
				log.debug("Reporting local status change with status "
						+ newStatus.getStatus());
			}
			if (peers.length > 0)
			{			
				try
				{
					mPresenceQueryManager.reportStatus( newStatus.toString()
							.getBytes(), peers, true, false, newStatus.getStatus(),newStatus.getSeqNum()); 
				} catch (NoMoreWorkerThreadsException e)
				{
					log.error("No more worker threads available", e);
				} catch (InstantiationException e)
				{
					log.error("Worker instantiation exception", e);
				} 
			}
		}
	}

	/**
	 * gets external account by account id
	 * 
	 * @param accountId account id
	 * @return external account
	 */
	private ExternalAccount getExternalAccount(String accountId)
	{
		// Returns the first stored match for the account id, or null.
		IConnection connection = Personal.getConnection();
		Iterator externalAccounts = connection.getIteratorByOql(connection
				.getRepositoryDescriptor().getClassDescriptor(
						ExternalAccount.class), "accountId = $1",
				new Object[] { accountId });
		return externalAccounts.hasNext() ? (ExternalAccount) externalAccounts
				.next() : null;
	}

	/**
	 * gets external peer by peers id
	 * 
	 * @param externalAccount external account
	 * @param peerId peer id
	 * @return external peer
	 */
	private Peer getExternalPeer(ExternalAccount externalAccount, String peerId)
	{
        // A null peerId matches no peer, so the result is null.
        final Collection<Peer> peersList = (Collection<Peer>) externalAccount.getPeerByAccountPeers();
		Peer peer = null;
        for (Peer aPeersList : peersList)
		{
            peer = aPeersList;
			if (peerId != null && peerId.equals(peer.getPeerId()))
			{
				break;
			}
			peer = null;
		}
		return peer;
	}

	/**
	 * Links peer with account
	 * 
	 * @param accountId account id
	 * @param peerId peer id
	 */
	void processAccountPeer(String accountId, String peerId)
	{
		if (log.isDebugEnabled())
		{
			log.debug("process account peer:\n\tpeer: " + peerId
					+ "\n\taccount: " + accountId);
		}

		IConnection connection = Personal.getConnection();

		// get or create external account
		Peer peer;
        // Get-or-create, in the same way as adjustAccountPeers. The account is stored again once
        // the new peer is linked to it.
        ExternalAccount externalAccount = getExternalAccount(accountId);
        if(externalAccount == null)
		{
            externalAccount = ExternalAccount
					.newExternalAccountInstance(connection);
            externalAccount.setAccountId(accountId);
            externalAccount.store();
		}

		// get or create external peer
        peer = getExternalPeer(externalAccount, peerId);
        if(peer == null)
		{
			peer = Peer.newPeerInstance(connection);
			peer.setPeerId(peerId);
			peer.setAccountByAccountPeers(externalAccount);
			peer.store();
            externalAccount.store();
		}
	}

	/**
	 * Adjust known account-peer information
	 * 
	 * @param accountId account id
	 * @param peerId peer id
	 * @param isOpen true if we get full information about account-peer holder
	 * @param isRsOnly is rsOnly
	 */
	void adjustAccountPeers( String accountId, String peerId,
			boolean isOpen, boolean isRsOnly)
	{
		if (log.isDebugEnabled())
		{
			log.debug("got account-peer info for adjusting:\n\tpeer: "
					+ peerId + "\n\taccount: " + accountId);
		}

		IConnection connection = null;
		
		// get external account
        ExternalAccount externalAccount = getExternalAccount(accountId);
		if(externalAccount == null)
		{
			connection = Personal.getConnection();
			externalAccount = ExternalAccount
					.newExternalAccountInstance(connection);
			externalAccount.setAccountId(accountId);
			externalAccount.store();
		}
		
		if (externalAccount != null)
		{
			log.debug("this account in our external list\n\taccount: "
					+ accountId + "\n\topen status: "
					+ isOpen);

			Peer peer = getExternalPeer(externalAccount, peerId);

			// get or create peer
			if (peer == null)
			{
				if (connection == null)
				{
					connection = Personal.getConnection();
				}
				peer = Peer.newPeerInstance(connection);
				peer.setPeerId(peerId);
				peer.setAccountByAccountPeers(externalAccount);
				peer.store();
                externalAccount.store();
            }
			if (log.isDebugEnabled()) {
				log.debug("peer: "+peerId+" accountId: "+accountId+" isOpen = "+isOpen);
			}
			//add external account to updated 
			if (isOpen)
			{
				updateAccountPeer(externalAccount.getAccountId(), peerId);
                RemoteState state = remoteStates.get(accountId);
				if(state != null){
					if (log.isDebugEnabled())
					{
						log.debug("peer: " + peerId + " accountId: "
								+ accountId + " status = "
								+ state.status.getStatus());
					}
					PresenceService.handleStatusChange(state.status);
				}

			} else // mark as offline
			{
				// A closed peer loses its mapping, and the account's cached status drops to 0.
				accountPeer.remove(externalAccount.getAccountId());
                RemoteState state = remoteStates.get(accountId);
				if(state != null)
				{
					state.status.setStatus(AccountStatus.STATUS_OFFLINE);
					PresenceService.handleStatusChange(state.status);
				}
			}
		}
	}

	/**
	 * Updates account's peer
	 * 
	 * @param accountId account id
	 * @param peerId peer id
	 */
	private void updateAccountPeer(String accountId, String peerId)
	{
		synchronized (accountPeer)
		{
            String pAccountId=null;
            // The break is required: continuing to iterate after remove would throw
            // ConcurrentModificationException.
            for (Object o : accountPeer.keySet()) {
                pAccountId = (String) o;
                if(peerId.equals(accountPeer.get(pAccountId)))
                {
                    accountPeer.remove(pAccountId);
                    break;
                }
            }
			accountPeer.put(accountId, peerId);
		}
	}

	/**
	 * Gets peerId by account
	 * 
	 * @param accountId account id
	 * @return peer id
	 */
	private String getAccountPeer(String accountId)
	{
		// The cached mapping is tried first. Otherwise the first opened space that lists the
		// account supplies the peer, and the result is cached. Null results are not cached.
		synchronized (accountPeer)
		{
			if (accountPeer.containsKey(accountId))
			{
				return accountPeer.get(accountId);
			}
		}

        Collection openedDomains = presence.getOpenedDomains();
		synchronized (openedDomains)
		{
			// find this account in opened dynamic spaces users lists
			DynamicSpace space;
			User user;
			for (Object openedDomain : openedDomains) {
				space = (DynamicSpace) openedDomain;
				user = space.getUserByAccountId(accountId);
				if (user != null) {
					if (user.getLastPeerId() != null) {
						updateAccountPeer(accountId, user.getLastPeerId());
					}
					return user.getLastPeerId();
				}
			}

		}

		return null;
	}
	
	/**
	 * Interface method. Called by UIPresenceQueryManager whenever new query
	 * from a peer is received
	 * 
	 * @see IQueryHandler#processQuery(QueryEvent, OutputStream)
	 * 
	 * @param event
	 *            A query event object
	 * @param out
	 *            An output stream to write the response to
	 */
	public synchronized void processQuery(QueryEvent event, OutputStream out) 
	{
		// While presence is disabled, queries are dropped without writing any answer.
		if(!PresenceService.isEnabled())
		{
			return;
		}
		
		final String query = event.toString();
		
		if (query == null || (query != null && query.length()==0))
		{
			log.warn("account status can not elaborate: query is empty or null");
			return;
		}
		
		try
		{
			// The text is tried as a LocalStatus first, then as an AccountStatus. Any exception is
			// logged and swallowed.
			final LocalStatus localStatus = LocalStatus.fromString(query);
			if (localStatus != null) {				
				adjustAccountPeers(localStatus.getAccountId(), localStatus.getPeerId(), true, false);
				out.write(PresenceService.getLocalStatus().toString().getBytes());
				if (log.isDebugEnabled()) {
					log.debug("got account local status query\n\taccount: "
							+ PresenceService.getLocalStatus().getAccountId());
				}			
			} else //remote user query?
			{
				final AccountStatus aStatus = AccountStatus.fromString(query);			
				// A remote query replaces the stored state with a fresh one that counts as a
				// response for the next check.
				final RemoteState tmp = new RemoteState();
				tmp.gotResponce = true;				
				tmp.status = aStatus;
				remoteStates.put(aStatus.getAccountId(), tmp);

				adjustAccountPeers(aStatus.getAccountId(), aStatus.getPeerId(),
						true, false);
				// The reply carries the local status built with the querier's sequence number.
				out.write(PresenceService.getLocalStatus(
						aStatus.getSeqNum()).toString().getBytes());
				mPresenceQueryManager.statusResponseReceived(aStatus.getPeerId(), -1L);
				if (log.isDebugEnabled()) {
					log.debug("got remote account status query\n\taccount: "
							+ aStatus.getAccountId());
				}
			}
		} catch (Exception ex)
		{
			log.error("error during fill the account status query", ex);
		}
	}

	/**
	 * Interface method. Called by UIPresenceQueryManager whenever new response
	 * from a peer is received
	 * 
	 * @see IQueryHandler#processResponse(QueryEvent)
	 * 
	 * @param event
	 *            A query event object
	 */
	public synchronized void processResponse(QueryEvent event) 
	{
		if (!PresenceService.isEnabled()) return;
		
		// Only accounts already in remoteStates are updated, but the status change is published
		// either way. Both handlers are synchronized on this, so queries and responses never
		// interleave.
		final AccountStatus aStatus = AccountStatus.fromString(event.toString());
		if (aStatus != null)
		{
			adjustAccountPeers(aStatus.getAccountId(), aStatus.getPeerId(), true, false);
			final RemoteState tmp = remoteStates.get(aStatus.getAccountId());
			if (tmp != null)
			{
				tmp.status = aStatus;
				tmp.gotResponce = true;
			}
			mPresenceQueryManager.statusResponseReceived(aStatus.getPeerId(), aStatus.getSeqNum());
			PresenceService.handleStatusChange(aStatus);
		} else
		{
			log.warn("got account full status response\n\taccount ");
		}
	}

	public void handleNoResponse(String peerId)
	{
		if (log.isDebugEnabled())
		{
			log.debug("No response received from peer " + peerId);
		}
		// A copy of remoteStates, so the listeners below run without its lock. Only the first
		// account bound to the peer is marked offline.
		final Collection<RemoteState> remoteStatesCopy = new ArrayList<RemoteState>(remoteStates.values());
		synchronized (remoteStatesCopy)
		{
            for (final RemoteState state : remoteStatesCopy)
			{
                final AccountStatus st = state != null ? state.status : null;
                final String statusPeerId = st != null ? st.getPeerId() : null;
				if (peerId.equals(statusPeerId))
				{
					if (log.isDebugEnabled())
					{
						log.debug("Found not-responding peer "
								+ peerId
								+ " in the local account status collection. Marking him as offline");
					}

					state.gotResponce = false;
					state.status.setStatus(AccountStatus.STATUS_OFFLINE);
					updateAvailability(state.status, state.gotResponce);
					PresenceService.handleStatusChange(state.status);
					break;
				}
			}
		}

		return;
	}

	/**
	 * remote account state
	 */
	private class RemoteState
	{
		private AccountStatus status;
		private boolean gotResponce;

	}
}
