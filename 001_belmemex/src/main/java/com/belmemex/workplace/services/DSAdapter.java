/*
 * Binds one dynamic space, found by its id, to an object-manager connection and to the replication
 * service, so that local changes go out to other peers and incoming replicas are applied. The
 * constructor registers with the replica manager and calls activate, which opens the connection
 * and attaches the change listeners only when the connection has a user; passivate detaches them
 * and close shuts everything down. Outbound data goes through sendData to the last peer ids of the
 * space's users, and inbound replicas go through handle into the registered changes receiver. The
 * isActive flag makes a second activate or passivate in a row throw, and beingDeletedPeerId
 * carries one peer id from a local user deletion to the next send.
 */
package com.belmemex.workplace.services;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.models.base.User;
import com.belmemex.models.personal.Account;
import com.belmemex.objectmanager.DataSendException;
import com.belmemex.objectmanager.IChangesAwareConnector;
import com.belmemex.objectmanager.IChangesReceiver;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.objectmanager.RelatedNotFoundException;
import com.belmemex.objectmanager.ojb.UpdateObjectsQueue;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.progress.IProgressRoutine;
import com.belmemex.p2prs.replica.IReplicaHandler;
import com.belmemex.p2prs.replica.ReplicaEvent;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.querypipe.Util;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.notification.LocalNotification;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.services.synch.SynchService;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.conflictbin.ConflictListener;
import com.belmemex.workplace.util.NotificationHelper;
import com.belmemex.workplace.util.ReplicationHelper;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 * Also acts as a workbench element: getPersistable returns the adapter itself, and saveState
 * writes the space id for the element factory named by FACTORY_ID.
 */
public class DSAdapter implements IDynamicSpaceAdapter, IChangesAwareConnector, IReplicaHandler, IPersistableElement {

    /**
     * Set up the log feature ...
     */
    private static Log log = LogService.getLog(DSAdapter.class);
    private static final String FACTORY_ID = "com.belmemex.workplace.ui.elementFactories.DSFactory";

    /**
     * Set by activate and kept after passivate, so getDynamicSpace and getName still work on a
     * passive adapter; both return null or an empty name only while this is null.
     */
    private IConnection conn;
    private ObjectId spaceId;
    /**
     * Set through setChangesReceiver; while it is null, handle skips incoming replicas but still
     * reports them as handled.
     */
    private IChangesReceiver receiver;
    private boolean isActive = false;
    private GSAdapter globalSpaceAdapter;
    /**
     * Last peer id of a user changed locally with action code 2; sendData adds it to the
     * recipients of its next send and then clears it, so it reaches that peer even if
     * getTargetPeers no longer yields it.
     */
    private String beingDeletedPeerId;

    /**
     * Listens to User objects on the space connection. After a change with action code 2 to the
     * connection's own user, it removes the whole space locally; any local change with that code
     * records the user's last peer id for sendData.
     */
    private IObjectChangeListener userChangeListener = new IObjectChangeListener() {

        public void processAfterChanged(ObjectAfterChangeEvent event) {
            // Read before the checks because the local-change branch below needs it even after
            // removeDynamicSpace has run.
            String lastPeerId = ((User) event.getObject()).getLastPeerId();
            // The connection's user is the current user, so this branch runs only when the current
            // user is the one affected.
            if (event.getAction() == 2 && event.getSource().getUser().equals(event.getObject())) {
                // The message is shown only for changes that arrived from another peer; a local
                // change skips the message but still removes the space.
                if (event.isLocallyChanged() == false) {
                    // Notify the current user that he has been un-invited ...
                    LocalNotification notification = new LocalNotification();
                    notification.setMessage(WorkplacePlugin.getResourceString("Notification.uninvitation.local",
                            new String[]{ getDynamicSpace().getName() }));
                    NotificationServer.getInstance().registerNotification(notification);
                }
                /**
                 * If the current user is being deleted from the users repository
                 * then it means that he has been kicked out of DS by other user ...
                 * and  we need to close the DS immidiately ...
                 */
                removeDynamicSpace();
            }
            // Runs independently of the branch above, so a local change to the current user both
            // removes the space and records its peer id.
            if (event.getAction() == 2 && event.isLocallyChanged()) {
                beingDeletedPeerId = lastPeerId;
            }
        }

        // passivate runs first, which detaches every listener and sends the close notification,
        // and only then is the space object prepared for deletion, deleted on this connection and
        // reported as deleted to the global space adapter.
        private void removeDynamicSpace() {
	        // OK, the current user has been deleted from the users accounts repository
            // so we need to delete the whole dynamic space locally
            passivate();
            getDynamicSpace().doBeforeLocalDelete();
            getConnection().deleteLocally(getDynamicSpace());
            globalSpaceAdapter.notifyDeleteDynamicSpace(new DSLifecycleEvent(DSAdapter.this));
            // The global space is removed as well only when it is not the default one and no
            // dynamic spaces are left in it. For example, removing the single space of a
            // non-default global space leaves zero spaces, so the global space is deleted and the
            // statistic is recorded.
            boolean defaultGlobalSpace = globalSpaceAdapter.isDefaultGlobalSpace();
            boolean noSpaces = (globalSpaceAdapter.getDynamicSpaces().size() == 0);
            if (!defaultGlobalSpace && noSpaces) {
                globalSpaceAdapter.delete(false);
                WPStatisticService.getInstance().operate("Delete ", "global space");
	        }
        }

        // Every change to a User, whatever its action code, is first passed to resynchReplicas.
        public void processBeforeChanging(ObjectBeforeChangeEvent event) {
            resynchReplicas(event);
        }
    };

    /**
     * Turns changes to the DynamicSpace object with action code 1 into update events for the
     * global space adapter. The event carries whether the change was local, which lets listeners
     * tell synchronization changes from local edits.
     */
    private IObjectChangeListener dynamicSpaceChangeListener = new IObjectChangeListener() {

        public void processAfterChanged(ObjectAfterChangeEvent event) {
            if (event.getAction() == 1) {
                globalSpaceAdapter.notifyUpdateDynamicSpace(new DSLifecycleEvent(DSAdapter.this, event.isLocallyChanged()));
            }
        }

        public void processBeforeChanging(ObjectBeforeChangeEvent event) {
        }
    };

    /**
     * Registered on the Personal connection rather than the space connection. It reacts only to
     * action code 1 and copies the current account into the space user whose login name equals the
     * account id.
     */
    private IObjectChangeListener accountChangeListener = new IObjectChangeListener() {

        public void processAfterChanged(ObjectAfterChangeEvent event) {
            if(event.getAction()!=1) return;
            Account account = Personal.getAccount();
            User user=getConnection().getUser();
            // store is called only when updateFromAccount returns true, so an update that reports
            // no change writes nothing.
            if(account.getAccountId().equals(user.getLoginName()) && user.updateFromAccount(account)){
                user.store();
            }
        }

        public void processBeforeChanging(ObjectBeforeChangeEvent event) {
        }
    };
    
    //Ensure that object will be visible after agreement
    private IObjectChangeListener aObjectChangeListener = new IObjectChangeListener() {

        public void processAfterChanged(ObjectAfterChangeEvent event) {
        }

        public void processBeforeChanging(ObjectBeforeChangeEvent event) {
            int action = event.getAction();
            AObject src = (AObject) event.getObject();
            if ((action == 1) || (action == 0)) {
                Collection folderList = new ArrayList();
                if (src instanceof Folder && ((Folder) src).isVisible()) {
                    Folder folder = ((Folder) src).getParent();
                    if (folder != null) {
                        folderList.add(folder);
                    }
                } else if (src instanceof BObject) {
                    BObject bObject = (BObject) src;
                    folderList = bObject.getFolders();
                }
                Iterator it = folderList.iterator();
                while (it.hasNext()) {
                    Folder folder = (Folder) it.next();
                    // Only folders that are still hidden are changed and stored, so folders that
                    // are already visible cause no extra store.
                    if (!folder.isVisible()) {
                        folder.setVisible(true);
                        folder.store();
                    }
                }
            }
        }
    };
    
    //Monitor changes of objects and check that object is not beeing deleted from
    // User's Conflict Bin.
    private ConflictListener conflictListener;

    /**
     * Both arguments are required and a null throws IllegalArgumentException. Registration with
     * the replica manager happens before activate, so the adapter stays registered even when
     * activation fails for lack of a user, and close unregisters it in either case.
     */
    public DSAdapter(ObjectId spaceId, GSAdapter globalSpaceAdapter) {
        if (spaceId == null || globalSpaceAdapter == null) {
            throw new IllegalArgumentException();
        }
        this.spaceId = spaceId;
        this.globalSpaceAdapter = globalSpaceAdapter;
        if (log.isDebugEnabled()) {
            log.debug("Creating DS adapter, dynamic space id = " + spaceId);
        }
        getReplicationService().getReplicaManager().register(this);
        activate();
        if (log.isDebugEnabled()) {
            log.debug("DS adapter " + this + " has been created, and it is " + ((isActive == false) ? "passive" : "active"));
        }
    }

    /**
     * Looks up the space, finds its user by the local account id and opens a connection under that
     * login name, or with a null login when there is no such user. The listeners are attached and
     * true is returned only if the connection ends up with a user. Otherwise conn is still
     * replaced and registered as changes-aware, and isActive stays false.
     */
    public boolean activate() {
        if (isActive == true) {
            throw new IllegalStateException("DS adapter is already active");
        }
        if (log.isDebugEnabled()) {
            log.debug("Activating workspace " + this);
        }
        DynamicSpace dynamicSpace = globalSpaceAdapter.getObjectManager().getDynamicSpace(spaceId);
        User user = dynamicSpace.getUserByLoginName(Personal.getAccount().getId().toString());
        conn = globalSpaceAdapter.getObjectManager().getConnection(user != null ? user.getLoginName() : null, null, dynamicSpace);
        conn.registerChangesAwareConnector(this);
        if (conn.getUser() != null) {
            registerAccountChangeListener();
            registerDynamicSpaceChangeListener();
            registerUserChangeListener();
            // A new ConflictListener is created on every activation, before it is registered on
            // the connection.
            conflictListener = new ConflictListener(this);
            registerConflictListener();
            registerAObjectListener();
            isActive = true;
        }
        if (log.isDebugEnabled()) {
            log.debug("Activating the workspace was " + ((isActive == true) ? "successful" : "unsuccessful"));
        }
        return isActive;
    }

    /**
     * Close this adapter!
     *
     */
    public void close() {
        // passivate is called only while active, because it throws on a passive adapter.
        if (isActive == true) {
            passivate();
        }
        if (conn != null) {
            conn.close();
        }
        getReplicationService().getReplicaManager().unregister(this);
    }

    /**
     * @param event
     * @return boolean indicating that the event has been deployed successfully
     */
    public boolean handle(ReplicaEvent event) {
        // Reads the stored replica as a Java serialized stream restricted by the Util.PEER_CLASSES
        // filter and hands it to the receiver, together with a queue key built from the replica's
        // maker code and ruid.
        ReplicaInfo replicaInfo = event.getEvent();

        String queueKey = UpdateObjectsQueue.createKey(replicaInfo.getMakerCode(), replicaInfo.getRuid());
        if (log.isDebugEnabled()) {
            log.debug("Replica is beeing processed: " + replicaInfo.dump() + " within domain "
                    + event.getService().getDomain().getName());
        }

        if (receiver != null) { // Double-check that receiver has already registered
            try {

                InputStream replicaAsStream = null;
                ObjectInputStream in = null;
                try {
                    replicaAsStream = getReplicationService().getStorageManager().getReplicaAsStream(replicaInfo);
                    in = new ObjectInputStream(replicaAsStream);
                    // The filter is set before processData reads any object from the stream.
                    in.setObjectInputFilter(Util.PEER_CLASSES);
                    receiver.processData(in, queueKey);
                    if (log.isDebugEnabled()) {
                        log.debug("Replica has been processed: " + replicaInfo.dump());
                    }
                } catch (Exception e) {
                    throw e;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (RuntimeException e) {
                        }
                    }
                    if (replicaAsStream != null) {
                        try {
                            replicaAsStream.close();
                        } catch (RuntimeException e) {
                        }
                    }
                }
            } catch (RelatedNotFoundException relatedNotFoundException) {
                // A missing related object ends processing with false; the replica is neither
                // downloaded again nor deleted.
                if (log.isDebugEnabled()) {
                    log.debug("Replica processing is stopped", relatedNotFoundException);
                }
                //Corresponding BObject is not exists, that's why we just cancel replica processing
                return false;
            } catch (Exception e) {
                // Any other failure asks the queue manager to reload the replica. If that also
                // fails, the user gets an error notification. In both cases false is returned and
                // the replica is not deleted.
                log.warn("handle() try to re-download the replica "+replicaInfo, e);
                try{
                    RSManager.getReplicationService().getQueueManager().forceReloadReplica(replicaInfo);    
                } catch(Exception ex){
                    log.error("handle", ex);
                    NotificationHelper.errorNotification(UIPropertiesHelper.getProperty("load.object.error.title"), 
                        UIPropertiesHelper.getProperty("load.object.error.message"));
                }

                return false;
            }
            try {
                // Only after processing succeeds is the replica removed from the queue; a failure
                // here is logged at debug level and the result is still true.
                RSManager.getReplicationService().getQueueManager().deleteReplica(replicaInfo);
            } catch (Exception e) {
               if (log.isDebugEnabled()) {
                    log.debug(
                            "Replica does not delet the temp file", e);
                }
            }
        } else { // Ignore if receiver is null
            // With no receiver, the replica is left untouched and true is still returned.
            if (log.isDebugEnabled()) {
                log.debug("Replica has been skipped, receiver is null");
            }
        }
        return true;
    }

    /**
     * Builds the recipient list from getTargetPeers plus any pending beingDeletedPeerId and
     * resolves each id to a PeerInfo, then sends the file's content only if at least one peer was
     * resolved. Any failure is logged and rethrown wrapped in DataSendException.
     */
    public void sendData(File file) {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Sending outbound packet via RS: " + this.getReplicationService().toString());
            }
            Set targetPeers = getTargetPeers();
            if (beingDeletedPeerId != null) {
                // add returns false when the id is already a target; that case only skips the
                // debug message.
                if (targetPeers.add(beingDeletedPeerId)) {
                    if (log.isDebugEnabled()) {
                        log.debug("\"beingDeletedPeerId\" is added to recepients list, peerId: " + beingDeletedPeerId);
                    }
                }
                // Cleared here, before the send, so the pending id is used by this one call only.
                beingDeletedPeerId = null;
            }
            List recepients = new ArrayList();
            if (log.isDebugEnabled()) {
                log.debug("Recepients:");
            }
            for (Iterator i = targetPeers.iterator(); i.hasNext();) {
                String peerId = (String) i.next();
                if (log.isDebugEnabled()) {
                    log.debug(peerId);
                }
                try {
                    // A peer id that cannot be resolved is logged and skipped, and the remaining
                    // peers still receive the data.
                    PeerInfo peerInfo = RSManager.getReplicationService().getPeerManager().getInfo(peerId);
                    if (log.isDebugEnabled()) {
                        log.debug("add receiver: " + peerInfo);
                    }
                    recepients.add(peerInfo);
                } catch (Exception e) {
                    log.warn("could not add receiver: " + peerId, e);
                }
            }

            InputStream dataAsStream = null;
            try {
                // With no recipients the file is never opened and the method returns without
                // error.
                if (!recepients.isEmpty()) {
                    dataAsStream = new FileInputStream(file);
                    // The replica type is the space id string from getSupportedType, and
                    // compression follows ReplicationHelper.isCompressed.
                    ReplicaInfo info = this.getReplicationService().send(
                            recepients,
                            dataAsStream, getSupportedType(), (byte) 0,
                            ReplicationHelper.isCompressed());
                    if (log.isDebugEnabled()) {
                        log.debug("Outbound packet's been sent: " + info.dump());
                    }
                }
            } catch (Exception e) {
                log.error("sendData()", e);
                throw e;
            } finally {
                if (null != dataAsStream) {
                    dataAsStream.close();
                }
            }
        } catch (Exception e) {
            log.error("sendData()", e);
            throw new DataSendException(e);
        }
    }

    /**
     * Unregisters all listeners and notifies the global space that this
     * dynamic space has been closed.
     */
    public void passivate() {
        // Throws if already passive. With a null connection nothing is detached and isActive stays
        // true; otherwise all five listeners are removed, the flag is cleared, and only then is
        // the global space told that this space closed.
        if (isActive == false) {
            throw new IllegalStateException("DS adapter is already passive");
        }
        if (conn != null) {
            unregisterUserChangeListener();
            unregisterDynamicSpaceChangeListener();
            unregisterAccountChangeListener();
            unregisterConflictListener();
            unregisterAObjectListener();
            isActive = false;
            if (log.isDebugEnabled()) {
                log.debug("Workspace " + this + " has been passivated");
            }
            globalSpaceAdapter.notifyCloseDynamicSpace(new DSLifecycleEvent(this));
        }
    }

    public IConnection getConnection() {
        return conn;
    }

    public DynamicSpace getDynamicSpace() {
        return (conn != null) ? conn.getDynamicSpace() : null;
    }

    /**
     * Dynamic space is active, if it is opened and accepted connection
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Return the id for this space.
     *
     */
    public String getSupportedType() {
        // The same string is used as the replica type in sendData.
        return spaceId.toString();
    }

    public ImageDescriptor getImageDescriptor() {
        return WorkplacePlugin.getDefault().getImageRegistry().getDescriptor("workspase-16.png");
    }

    public String getName() {
        return (getDynamicSpace() != null) ? getDynamicSpace().getName() : new String();
    }

    public String getToolTipText() {
        return getName();
    }

    @SuppressWarnings("unchecked")
    public Object getAdapter(Class adapter) {
        if (adapter.equals(DSAdapter.class)) {
            return this;
        }
        if (adapter.equals(IDynamicSpaceAdapter.class)) {
            return this;
        }
        if (adapter.equals(IConnection.class)) {
            return getConnection();
        }
        if (adapter.equals(DynamicSpace.class)) {
            return getDynamicSpace();
        }
        return null;
    }

    public boolean exists() {
        return true;
    }

    public IPersistableElement getPersistable() {
        return this;
    }

    public void setChangesReceiver(IChangesReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Registers the routines with the progress updaters of the replication service's download and
     * upload managers.
     */
    public void setProgressRoutines(IProgressRoutine downloadRoutine, IProgressRoutine uploadRoutine) {
        getReplicationService().getFetchDownloadMgr().getProgressUpdater().register(downloadRoutine);
        getReplicationService().getFetchUploadMgr().getProgressUpdater().register(uploadRoutine);
    }

    private void writeObjects(IProgressRoutine downloadRoutine, IProgressRoutine uploadRoutine) {
    }

    public IGlobalSpaceAdapter getGlobalSpaceAdapter() {
        return globalSpaceAdapter;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * For a change with any action code other than 2, starts a synchronization when the space has
     * no user with the changed user's account id yet and that user was created by a different
     * account than the local one. For example, a user created by account B that arrives while the
     * local account is A, and that is not yet in the space, triggers synchronize.
     */
    private void resynchReplicas(ObjectBeforeChangeEvent event) {
        User userChanged = ((User) event.getObject());
        User user = getDynamicSpace().getUserByAccountId(userChanged.getAccountId());
        if (event.getAction() != 2) {

            if (user == null && userChanged != null && userChanged.getCreatedBy() != null &&
                    !Personal.getAccount().getAccountId().equals(userChanged.getCreatedBy().getAccountId())) {
                SynchService.getInstance().synchronize(this, userChanged);
            }
        }

    }

    /**
     * The user and dynamic space listeners are attached to the space connection, and the account
     * listener to the Personal connection. The conflict and AObject listeners take their class
     * descriptors from the Personal connection's repository but are attached to this.conn, which
     * is also where the matching unregister methods remove them.
     */
    private void registerUserChangeListener() {
        IClassDescriptor userDescriptor = getConnection().getRepositoryDescriptor().getClassDescriptor(User.class);
        getConnection().addObjectChangeListener(userDescriptor, userChangeListener);
    }

    private void unregisterUserChangeListener() {
        getConnection().removeObjectChangeListener(userChangeListener);
    }

    private void registerDynamicSpaceChangeListener() {
        IClassDescriptor dynamicSpaceDescriptor = getConnection().getRepositoryDescriptor().getClassDescriptor(DynamicSpace.class);
        getConnection().addObjectChangeListener(dynamicSpaceDescriptor, dynamicSpaceChangeListener);
    }

    private void unregisterDynamicSpaceChangeListener() {
        getConnection().removeObjectChangeListener(dynamicSpaceChangeListener);
    }

    private boolean isEqual(String first, String second) {
        return (first != null) ? first.equals(second) : second == null;
    }

    private void registerAccountChangeListener() {
        IConnection connection = Personal.getConnection();
        IClassDescriptor accountDescriptor = connection.getRepositoryDescriptor().getClassDescriptor(Account.class);
        connection.addObjectChangeListener(accountDescriptor, accountChangeListener);
    }

    private void unregisterAccountChangeListener() {
        Personal.getConnection().removeObjectChangeListener(accountChangeListener);
    }

    private void registerConflictListener() {
        IConnection connection = Personal.getConnection();
        IClassDescriptor bObjectDescriptor = connection.getRepositoryDescriptor().getClassDescriptor(BObject.class);
        this.conn.addObjectChangeListener(bObjectDescriptor, conflictListener);
    }

    private void unregisterConflictListener() {
        getConnection().removeObjectChangeListener(conflictListener);        
    }

    private void registerAObjectListener() {
        IConnection connection = Personal.getConnection();
        IClassDescriptor aObjectDescriptor = connection.getRepositoryDescriptor().getClassDescriptor(AObject.class);
        this.conn.addObjectChangeListener(aObjectDescriptor, aObjectChangeListener);        
    }

    private void unregisterAObjectListener() {
        getConnection().removeObjectChangeListener(aObjectChangeListener);        
    }

    /**
     * Collects the last peer id of every user in the space and removes the local computer's id.
     * Because it is a Set, duplicates collapse: users last seen on P1, P2 and P2, with P1 as the
     * local computer, give the set {P2}.
     */
    Set getTargetPeers() {
        Set targetPeers = new HashSet();
        for (Iterator i = getDynamicSpace().getUsers().iterator(); i.hasNext();) {
            targetPeers.add(((User) i.next()).getLastPeerId());
        }
        targetPeers.remove(Personal.getComputer().getId().toString());
        return targetPeers;
    }

    private IReplicationService getReplicationService() {
        return RSManager.getReplicationService();
    }

    public String getFactoryId() {
        return FACTORY_ID;
    }

    public void saveState(IMemento memento) {
        // Requires an open connection, because the id is read from the current dynamic space and
        // stored under DS_ID.
        memento.putString("DS_ID", getDynamicSpace().getId().toString());
    }

    /**
     * Queries for folders with no parent that are not the conflict bin and returns the first one
     * found, or null if there are none.
     */
    public Folder getRootFolder() {
        IClassDescriptor folderDescriptor = getConnection().getRepositoryDescriptor()
                .getClassDescriptor(Folder.class);

        Object[] elements = getConnection().getCollectionByOql(
                folderDescriptor, "is_undefined(parentBySubFolders)and isConflictBin = $1",
                new Object[]{new Boolean(false)}).toArray();
        if (elements.length > 0) {
            return (Folder) elements[0];
        }
        return null;
    }

    /**
     * True only when the presence status of the current account lists this space's id among its
     * open domains.
     */
    public boolean isDynamicSpaceOpen() {
        boolean open = false;
        String accountId = Personal.getAccount().getAccountId();
        ObjectId[] openDomains = PresenceService.getInstance().getAccountStatus(accountId).getDomains();
        for (int i = 0; i < openDomains.length; i++) {
            if (getDynamicSpace().getId().equals(openDomains[i])) {
                open = true;
                break;
            }
        }
        return open;
    }

    /**
     * Returns the first folder flagged as conflict bin, or null when none exists.
     */
    public Folder getConflictBin() {
        Iterator iter = conn.getIteratorByOql(Folder.class, "isConflictBin = $1", new Object[]{new Boolean(true)});
        Folder cbFolder = null;
        if (iter.hasNext()) {
            cbFolder = (Folder) iter.next();
        }
        return cbFolder;
    }

    /**
     * Returns an existing conflict bin if there is one; otherwise creates and stores a
     * non-replicable folder named conflictBin, so repeated calls do not create a second one.
     */
    public Folder createConflictBin() {
        Folder folder = getConflictBin();
        if (folder != null) {
            return folder;
        }

        folder = (Folder) conn.newObjectInstance(Folder.class);
        folder.setConflictBin(true);
        folder.setReplicable(false);
        folder.setName("conflictBin");
        folder.store();

        return folder;
    }
}
