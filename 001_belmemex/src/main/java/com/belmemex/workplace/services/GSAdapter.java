/*
 * Wraps one global space: it prepares the space's description, opens an object manager for it and
 * keeps one adapter per dynamic space in `dsAdapters`. It also builds the UI distributors and
 * class decorations from the object manager's repository descriptor, and rebuilds them in
 * `reload()` after a model update. Dynamic-space create, update, close and delete events go to
 * `dsLifecycleListenerSet`, which is the set the caller passed in, so adds and removes here change
 * the caller's set. Changes made locally are sent to peers through `commandReplicator`. After
 * `shutdown()` sets `om` to null, any method that uses the object manager throws a
 * `NullPointerException`.
 */
package com.belmemex.workplace.services;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.StringUtilities;
import com.belmemex.database.Personal;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;
import com.belmemex.models.personal.Account;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.IObjectManager;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.objectmanager.ObjectManagerFactory;
import com.belmemex.objectmanager.ojb.BinaryMappingHelper;
import com.belmemex.repository.DeploymentPackageHelper;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ModelInfo;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.workplace.services.notification.LocalNotification;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.ui.StandardBehavoirsCustomizer;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.dialog.properties.PropertiesPageDistributor;
import com.belmemex.workplace.ui.objectnavigator.ActionDelegateDistributor;
import com.belmemex.workplace.ui.objectnavigator.ActionDistributor;
import com.belmemex.workplace.ui.objectnavigator.ObjectLayoutDistributor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class GSAdapter implements IGlobalSpaceAdapter {
	
	private static Log log = LogService.getLog(GSAdapter.class);

	private GlobalSpaceInfo gsDescription;
	
	private IObjectManager om;

	/**
	 * Holds an adapter for every dynamic space, active or passive. Other methods cast the entries
	 * to `DSAdapter`, so only that type may be added.
	 */
	private Set dsAdapters = new HashSet();

	private ActionDelegateDistributor actionsDistributor;
	private ActionDistributor additionalActionsDistributor;

	private ObjectLayoutDistributor layoutsDistributor;

	private PropertiesPageDistributor propertiesDistributor;

	private ClassDecorationManager classDecorationManager;
	
	/**
	 * The constructor replaces this empty set with the caller's set. A null argument would make
	 * the listener registration in the constructor throw.
	 */
	private Set dsLifecycleListenerSet = new HashSet();
	
	private CommandReplicator commandReplicator;
	
	private UnreadMarkService unreadMarkService;
	
    /**
     * Written by the dialog runnable in `deleteDS` and read right after it. `syncExec` blocks
     * until the runnable has finished, so the read sees the dialog's answer.
     */
    private boolean remoteConfirm = false;

	public GSAdapter(GlobalSpaceInfo gsDescription, Set dsLifecycleListenerSet) {
        this.gsDescription = gsDescription;
        this.dsLifecycleListenerSet = dsLifecycleListenerSet; 
		if (log.isDebugEnabled()) {
			log.debug("Creating GS adapter "+gsDescription.getName());
		}
		// Must run before the object manager is created, because it fills in the database name,
		// host, user and password on the same description object that is handed to the factory.
		validateDescription(gsDescription);
		om = ObjectManagerFactory.getInstance().createObjectManager(gsDescription, null);
		if (log.isDebugEnabled()) {
			log.debug("OM has been created, model : "+om.getRepositoryDescriptor().getName());
		}
		layoutsDistributor = new ObjectLayoutDistributor(om.getRepositoryDescriptor());
		propertiesDistributor = new PropertiesPageDistributor(om.getRepositoryDescriptor());
		classDecorationManager = new ClassDecorationManager(om.getRepositoryDescriptor());
		actionsDistributor = new ActionDelegateDistributor(om.getRepositoryDescriptor());
		additionalActionsDistributor = new ActionDistributor();
		unreadMarkService = new UnreadMarkService(om.getRepositoryDescriptor());
		// The unread-mark listener goes into the shared listener set and is taken out again in
		// `shutdown()` and `delete()`.
		addDSLifecycleListener(unreadMarkService.getDynamicSpaceLifecycleListener());
		StandardBehavoirsCustomizer.customize(this);
		registerAccountChangeListener();
        // An adapter that fails to construct is logged and skipped, so the global space still
        // opens with the remaining dynamic spaces.
        for (DynamicSpace space : (Collection<DynamicSpace>) om.getDynamicSpaces()) {
        	DSAdapter adapter = null;
        	try {
        		adapter = new DSAdapter(space.getId(), this);
				dsAdapters.add(adapter);
				unreadMarkService.registerDynamicSpace(adapter);
			} catch (Exception e) {
				log.error("GSAdapter()", e);
			}
        }
        this.commandReplicator = new CommandReplicator(gsDescription);
        commandReplicator.register(RSManager.getReplicationService());
        File gsFolder = new File(gsDescription.getDatabaseName());
		// The binaries folder sits inside the database folder that `validateDescription` just set.
		BinaryMappingHelper.updateBinaryFolder(new File(gsFolder, "binaries"), om.getInternalOMConnection());
		if (log.isDebugEnabled()) {
			log.debug("GS adapter "+gsDescription.getName()+" has been created");
		}
	}

	IObjectManager getObjectManager() {
		return om;
	}

	/**
	 * Returns a new set holding only the active adapters, so a caller can change it without
	 * touching `dsAdapters`.
	 */
	public Set getDynamicSpaces() {
		Set result = new HashSet();
		for (Iterator it = dsAdapters.iterator(); it.hasNext(); ) {
			IDynamicSpaceAdapter adapter = (IDynamicSpaceAdapter)it.next();
			if (adapter.isActive()) {
				result.add(adapter);
			}
		}
		return result;
	}

    /**
     * Matches by `DynamicSpace.equals` over a snapshot array. Returns null when no adapter holds
     * the space.
     */
    private IDynamicSpaceAdapter findDynamicSpaceAdapter(DynamicSpace dynamicSpace) {
        Object[] ldsaArray = dsAdapters.toArray();
        for(int i=0; i<ldsaArray.length; i++) {
        	IDynamicSpaceAdapter dsa = (IDynamicSpaceAdapter) ldsaArray[i];
            DynamicSpace ds = dsa.getDynamicSpace();
            if (ds.equals(dynamicSpace)) {
                return dsa;
            }
        }
        return null;
    }
	
    void addDSLifecycleListener(IDSLifecycleListener listener) {
        dsLifecycleListenerSet.add(listener);
    }

    void addDSLifecycleListeners(Set listeners) {
        dsLifecycleListenerSet.addAll(listeners);
    }
    
    void removeDSLifecycleListener(IDSLifecycleListener listener) {
        dsLifecycleListenerSet.remove(listener);
    }



	/**
	 * Adds the current account as the first user with the manager group and records it as
	 * `CreatedBy`. Unlike the constructor, an exception from `DSAdapter` propagates here.
	 * Listeners are told only when the new adapter comes up active.
	 */
	public IDynamicSpaceAdapter createDynamicSpace(String name, String description, boolean isUnsharedSpace) {
		DynamicSpace ds = om.addDynamicSpace(name, description, null);
		Account account = Personal.getAccount();
		User user = ds.addUser(account.getAccountId(), null);
		user.setAccountId(account.getAccountId());
		user.updateFromAccount(account);
		DynamicSpace restoredDS = ds;
		restoredDS.createDefaultUserGroups();
		user.addUserGroup(restoredDS.getManagerUserGroup());
		user.store();
		restoredDS.setObjectByRelation("CreatedBy", "user", user);
		restoredDS.store();
		DSAdapter adapter = null;
		adapter = new DSAdapter(ds.getId(), this);
		dsAdapters.add(adapter);
		unreadMarkService.registerDynamicSpace(adapter);
		if (adapter.isActive()) {
			notifyCreateDynamicSpace(new DSLifecycleEvent(adapter));
			// An unshared space is sent to the owner only from a computer that is not the owner
			// peer. When the local computer id equals `getOwnerPeerId()`, nothing is sent.
			if (isUnsharedSpace && !Personal.getComputer().getId().toString().equals(gsDescription.getOwnerPeerId())) {
				log.debug("Sending dynamic space to global space owner: " + gsDescription.getOwnerFullName());
				commandReplicator.runRemotely(new InstallDynamicSpaceCommand(adapter), gsDescription.getOwnerPeerId());
			}
		}
        return adapter;
	}

	public IDynamicSpaceAdapter createDynamicSpace(String name, String description) {
		return createDynamicSpace(name, description, false);
	}

	/**
	 * Creates a space under a given id and fills it from a stream. Listeners get the two-argument
	 * event with `false`, unlike the other create path.
	 */
	public IDynamicSpaceAdapter createDynamicSpace(String name, String description, ObjectId dsId, InputStream dsContents) {
		if (log.isDebugEnabled()) {
			log.debug("creating dynamic space "+name+"(Id="+dsId+")");
		}
		DynamicSpace ds = om.addDynamicSpace(name, description, dsId);
		DynamicSpace restoredDS = ds;
		om.restore(restoredDS, dsContents);
		IDynamicSpaceAdapter adapter = null;
		adapter = findDynamicSpaceAdapter(ds);
		// If an adapter for this space already exists, it is reactivated rather than added a
		// second time. In both branches the space is registered with the unread-mark service.
		if (adapter == null) {
			adapter = new DSAdapter(ds.getId(), this);
			dsAdapters.add(adapter);
			unreadMarkService.registerDynamicSpace(adapter);
		} else {
			adapter.activate();
			unreadMarkService.registerDynamicSpace(adapter);
		}
		
		if (adapter.isActive()) {
			notifyCreateDynamicSpace(new DSLifecycleEvent(adapter, false));
		}

        return adapter;
	}

    /**
     * Closes every adapter, active or not, and then releases the listeners, the replicator and the
     * object manager. The object manager is shut down last, after all adapters are closed.
     */
    public void shutdown() {
        for (Iterator it = dsAdapters.iterator(); it.hasNext(); ) {
        	IDynamicSpaceAdapter adapter = (IDynamicSpaceAdapter)it.next();
            List userIds = new ArrayList();
            for (Iterator uit= adapter.getDynamicSpace().getUsers().iterator(); uit.hasNext(); ) {
                User user = (User)uit.next();
                userIds.add(user.getAccountId());
            }
            adapter.close();
        }
        dsAdapters.clear();
        this.unregisterAccountChangeListener();
        commandReplicator.unregister();
        removeDSLifecycleListener(unreadMarkService.getDynamicSpaceLifecycleListener());
        om.shutdown();
        om = null;
    }

	void notifyCreateDynamicSpace(DSLifecycleEvent event) {
		// Listeners are called over an array copy, so a listener that adds or removes listeners
		// does not break the iteration of the `HashSet`.
		Object[] a = dsLifecycleListenerSet.toArray();
		for (int i = 0; i < a.length; i++) {
			((IDSLifecycleListener)a[i]).processCreate(event);
		}
	}

	void notifyUpdateDynamicSpace(DSLifecycleEvent event) {
		Object[] a = dsLifecycleListenerSet.toArray();
		for (int i = 0; i < a.length; i++) {
			((IDSLifecycleListener)a[i]).processUpdate(event);
		}
	}

	void notifyCloseDynamicSpace(DSLifecycleEvent event) {
		Object[] a = dsLifecycleListenerSet.toArray();
		for (int i = 0; i < a.length; i++) {
			((IDSLifecycleListener)a[i]).processClose(event);
		}
	}

	void notifyDeleteDynamicSpace(DSLifecycleEvent event) {
		Object[] a = dsLifecycleListenerSet.toArray();
		for (int i = 0; i < a.length; i++) {
			((IDSLifecycleListener)a[i]).processDelete(event);
		}
	}
	
	void notifyUpdateGlobalSpace() {
		// Global space events raised here are always marked as local changes.
		SpacesService.getInstance().notifyUpdateGlobalSpace(new GSLifecycleEvent(this, true));
	}
	
    void notifyDeleteGlobalSpace() {
    	SpacesService.getInstance().notifyDeleteGlobalSpace(new GSLifecycleEvent(this, true));
    }


    public String toString() {
        return gsDescription.getName();
    }

    /**
     * A null description, or a null or blank name, throws `IllegalArgumentException`. In every
     * other case the database folder is re-rooted under the configured objects location, and then
     * the host, credentials and `store()` follow.
     */
    private void validateDescription(GlobalSpaceInfo gs) {
        if (null == gs) {
            throw new java.lang.IllegalArgumentException("GlobalSpaceInfo must not be null");
        }  else {
            if ((null == gs.getName()) || (gs.getName().trim().length() == 0)) {
                throw new java.lang.IllegalArgumentException("GlobalSpaceInfo.name is empty");
            }
        }
        
        if (gs.getDatabaseName()==null) {
        	// With no database name yet, the next sequence number names a new folder. For example,
        	// number 4 with location `/data` gives `/data/spaces/GS_4`.
        	int dbNameIndex = SpacesService.getInstance().incMaxGSSeqNum();
            String databaseFolder = StringUtilities.replace((String)ObjectManagerFactory.getDbProperties().get("database.objects.location")+File.separator+"spaces"+File.separator+"GS_"+dbNameIndex, "//", "/");
            gs.setDatabaseName(databaseFolder);
        } else {
        	String gsDatabaseName = gs.getDatabaseName();
        	File gsDatabaseFolder = new File(gsDatabaseName);
        	// Only the last path element of an existing name is kept. For example, `/old/x/GS_3`
        	// becomes `<location>/spaces/GS_3`. Replacing `//` with `/` collapses the double slash
        	// when the location ends in `/`.
        	String databaseFolder = StringUtilities.replace((String)ObjectManagerFactory.getDbProperties().get("database.objects.location")+File.separator+"spaces"+File.separator+gsDatabaseFolder.getName(), "//", "/");
        	gs.setDatabaseName(databaseFolder);
        }
        // The database host is set to the global space id string.
        gs.setDatabaseHost(gs.getId().toString());
        gs.setDatabaseUser((String)ObjectManagerFactory.getDbProperties().get("database.objects.userName"));
        gs.setDatabasePass((String)ObjectManagerFactory.getDbProperties().get("database.objects.password"));

        gs.store();
    }

	public GlobalSpaceInfo getGlobalSpaceInfo() {
		return gsDescription;
	}

	public ClassDecorationManager getClassDecorationManager() {
		return classDecorationManager;
	}

	public ActionDelegateDistributor getActionDelegateDistributor() {
		return actionsDistributor;
	}

	public ObjectLayoutDistributor getObjectLayoutDistributor() {
		return layoutsDistributor;
	}

	public PropertiesPageDistributor getPropertiesPageDistributor() {
		return propertiesDistributor;
	}

	public ActionDistributor getAdditionalActionsDistributor() {
		return additionalActionsDistributor;
	}

	public IRepositoryDescriptor getRepositoryDescriptor() {
		return om.getRepositoryDescriptor();
	}

	public StringBuffer analyzeDatabaseBeforeUpdate(byte[] modelBytes) {
		return om.analyzeDatabaseBeforeUpdate(modelBytes);
	}
	

	/**
	 * Order matters here. Active adapters are passivated and their connections closed before the
	 * schema update. A new object manager is created from the stored description. Then every
	 * adapter is activated, including those that were passive before, and re-registered with the
	 * unread-mark service.
	 */
	public void updateDatabase(byte[] modelBytes, boolean isRemotelyDeployed) {
		for (Iterator it = dsAdapters.iterator(); it.hasNext(); ) {
        	DSAdapter adapter = (DSAdapter)it.next();
        	if (adapter.isActive()) {
        		adapter.passivate();
        		adapter.getConnection().close();
        	}
        }
		om.updateDatabase(modelBytes);
		gsDescription.setDeploymentPackage(new LongBinaryItem("", modelBytes));
		// The model name, version and provider are read from the same bytes that were stored as
		// the deployment package.
		ModelInfo mi = DeploymentPackageHelper.getModelInfo(new ByteArrayInputStream(modelBytes));
		gsDescription.setModelName(mi.getName());
		gsDescription.setModelVersion(mi.getVersion());
		gsDescription.setModelProvider(mi.getProvider());
		gsDescription.store();
		om = ObjectManagerFactory.getInstance().createObjectManager(gsDescription, null);
		for (Iterator it = dsAdapters.iterator(); it.hasNext(); ) {
        	IDynamicSpaceAdapter adapter = (IDynamicSpaceAdapter)it.next();
        	if (!adapter.isActive()) {
        		adapter.activate();
        	}
        	unreadMarkService.registerDynamicSpace(adapter);
        }
		notifyUpdateGlobalSpace();
		if (isRemotelyDeployed) {
        	// The new model is pushed to peers only when `isRemotelyDeployed` is true. `reload()`
        	// then rebuilds the UI helpers against the new repository descriptor.
        	commandReplicator.runRemotely(new DeployModelCommand(gsDescription), getAllPeersExceptMe());
		}
		reload();
	}
	
	private void reload() {
		// Only the old class decoration manager is disposed before it is replaced; the other
		// helpers are simply replaced.
		classDecorationManager.dispose();
		layoutsDistributor = new ObjectLayoutDistributor(om.getRepositoryDescriptor());
		propertiesDistributor = new PropertiesPageDistributor(om.getRepositoryDescriptor());
		classDecorationManager = new ClassDecorationManager(om.getRepositoryDescriptor());
		actionsDistributor = new ActionDelegateDistributor(om.getRepositoryDescriptor());
		additionalActionsDistributor = new ActionDistributor();
		// Reapplies the standard behaviours to the freshly built distributors.
		StandardBehavoirsCustomizer.customize(this);		
	}
	
	/**
	 * Collects the last peer id of each user across all adapters, active or not. A user who is in
	 * several spaces adds the id only once.
	 */
	private Set getAllPeers() {
		Set peers = new HashSet();
		Iterator dsAdaptersIterator = dsAdapters.iterator();
		while (dsAdaptersIterator.hasNext()) {
			DSAdapter dsAdapter = (DSAdapter)dsAdaptersIterator.next();
			Iterator iter = dsAdapter.getDynamicSpace().getUsers().iterator();
			while (iter.hasNext()) {
				User user = (User)iter.next();
				peers.add(user.getLastPeerId());
			}
		}
		return peers;
	}
	
	private Set getAllPeersExceptMe() {
		Set peers = getAllPeers();
		// Removes this computer's own id, leaving only remote peers.
		peers.remove(Personal.getComputer().getId().toString());
		return peers;
	}
	
	/**
	 * Reacts after an `Account` change with action value 1 when the current account owns this
	 * global space. It pushes the owner's new full name while keeping the name and description,
	 * and passes `true` so the change is also sent to peers.
	 */
	private IObjectChangeListener accountChangeListener = 
		new IObjectChangeListener() {
			public void processBeforeChanging(ObjectBeforeChangeEvent event) {
			}
			
			public void processAfterChanged(ObjectAfterChangeEvent event) {
				Account account = Personal.getAccount();
				if (event.getAction() == 1 && 
					account.getAccountId().equals(gsDescription.getOwnerAccountId())) {
					setGlobalSpaceProperties(account.getFullName(), gsDescription.getName(), gsDescription.getDescription(), true);
				}
			}
		};
	
	private void registerAccountChangeListener() {
		IConnection conn = ObjectManagerFactory.getInstance().getPersonalConnection();
		// Listens only for `Account` objects on the personal connection.
		conn.addObjectChangeListener(conn.getRepositoryDescriptor().getClassDescriptor(Account.class), accountChangeListener);
	}
	
	private void unregisterAccountChangeListener() {
		ObjectManagerFactory.getInstance().getPersonalConnection().removeObjectChangeListener(accountChangeListener);
	}
	
	public void setGlobalSpaceProperties(String ownerFullName, String name, String description, boolean isLocally) {
		gsDescription.setOwnerFullName(ownerFullName);
		gsDescription.setName(name);
		gsDescription.setDescription(description);
		gsDescription.store();
		notifyUpdateGlobalSpace();
        // With `isLocally` false, the properties are only stored and announced, and no command is
        // sent.
        if (isLocally) {
            commandReplicator.runRemotely(new UpdatePropertiesCommand(gsDescription), getAllPeersExceptMe());
        }
	}

	/**
	 * Clears the name and stores it locally, detaches the listeners, and removes and announces the
	 * global space. Remote deletion and `shutdown()` are then queued on the UI thread.
	 */
	public void delete(final boolean isLocally) {
		
        log.debug("Global space " + gsDescription.getName()+" is being deleted...");
        // Captured before teardown, because `shutdown()` clears `dsAdapters` and the peer list is
        // built from it.
        final Set remotePeers = getAllPeersExceptMe();
        getGlobalSpaceInfo().setName("");
        getGlobalSpaceInfo().storeLocally();
        log.debug("global space info has been deleted from personal model");
        
        log.debug("shutdown all started dynamic space");
        removeDSLifecycleListener(unreadMarkService.getDynamicSpaceLifecycleListener());
        unregisterAccountChangeListener();
        SpacesService.getInstance().removeGlobalSpace(this);
        notifyDeleteGlobalSpace();
        
        // `asyncExec` returns at once, so `delete` returns before the command is sent and before
        // `shutdown()` runs.
        PlatformUI.getWorkbench().getDisplay().asyncExec(
            new Runnable()
            {
                public void run() {
                    if (isLocally && (remotePeers.size() != 0)) {
                        if (log.isDebugEnabled()) {
                            log.debug("sending remote deletion command");
                        }
                        commandReplicator.runRemotely(new DeleteGlobalSpaceCommand(gsDescription), remotePeers);
                    }
                    shutdown();
                    if (log.isDebugEnabled()) {
                        log.debug("removing database files and folders");
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("deletion has been finished");
                    }
                }
            }
        );
	}
	
	public void deleteDS(IDynamicSpaceAdapter ds, boolean isLocally) {
		
		if (log.isDebugEnabled()) {
			log.debug("Dynamic space "+this.toString()+" is being deleted...");
		}

		// A request from a peer asks the user to confirm when the user has delete permission, and
		// returns if they refuse. If opening the dialog throws, the error is logged and
		// `remoteConfirm` stays true, so deletion goes on. Without permission, a local
		// notification is posted and deletion goes on.
		if (!isLocally) {
			if (ds.getConnection().getPermissionManager().isPermitted("DynamicSpace", "Delete")) {
				remoteConfirm = true;
				final String name = ds.getDynamicSpace().getName();
				PlatformUI.getWorkbench().getDisplay().syncExec(
						new Runnable() {
							public void run() {
								String title = WorkplacePlugin.getResourceString("DeleteDynamicSpaceAction.confirmation.title"); //$NON-NLS-1$
								String message = MessageFormat.format(WorkplacePlugin.getResourceString("DeleteDynamicSpaceAction.confirmation.message"), //$NON-NLS-1$
											new Object[]{name});
								try {
									if (!MessageDialog.openQuestion(PlatformUI.getWorkbench().getDisplay().getActiveShell(), title, message)) {
										remoteConfirm = false;
										if (log.isDebugEnabled()) {
											log.debug("Member refuses to delete WS");
										}
									}
								} catch (Exception e) {
									log.error("Error openning confirm dialog");
								}
							}
						}
				);
				if (!remoteConfirm) {
					return;
				}
			} else {
				LocalNotification notification = new LocalNotification();
				notification.setMessage (
						WorkplacePlugin.getResourceString("Notification.delete.local", //$NON-NLS-1$
								new String[]{ ds.getDynamicSpace().getName() }));
				NotificationServer.getInstance().registerNotification(notification);
			}
		}

		// The current user and the target peers are read while the adapter is still open;
		// passivation and close come after.
		User user = (User)ds.getConnection().getByObjectId(ds.getConnection().getUser().getId());
		Set peers = ((DSAdapter)ds).getTargetPeers();
		ds.passivate();
        notifyDeleteDynamicSpace(new DSLifecycleEvent(ds));
        unreadMarkService.unregisterDynamicSpace(ds);
		ds.getConnection().delete(user);
		ds.close();
		dsAdapters.remove(ds);
		if (log.isDebugEnabled()) {
			log.debug("delete objects owned by dynamic space");
		}
		om.dropDynamicSpace(ds.getDynamicSpace());
		if (isLocally) {
			log.debug("sending remote deletion command");
			// The peers captured before the close receive the deletion only when it started
			// locally.
			commandReplicator.runRemotely(new DeleteDynamicSpaceCommand(ds), peers);
		}
		boolean isDefaultGlobalSpaceDefinition = ds.getGlobalSpaceAdapter().isDefaultGlobalSpace();
		// Only active adapters are counted, so passive ones left in `dsAdapters` do not keep the
		// global space alive. For example, if the last active space of a non-default global space
		// is deleted, the whole global space is deleted with `false`, so no remote command is sent
		// for it.
		boolean dynamicSpaceCounterIsZero = ds.getGlobalSpaceAdapter().getDynamicSpaces().size() == 0;
		if (!isDefaultGlobalSpaceDefinition && dynamicSpaceCounterIsZero) {
			ds.getGlobalSpaceAdapter().delete(false);
			WPStatisticService.getInstance().operate("Delete ", "global space"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		log.debug("deletion has been finished");
	}
	
	public UnreadMarkService getUnreadMarkService() {
		return unreadMarkService;
	}

	public boolean isDefaultGlobalSpace() {
		return getGlobalSpaceInfo().getIsDefault();
	}

}
