/*
 * Tracks invitations in the personal database and, as a replica handler, turns matching incoming
 * replicas into dynamic spaces. The single instance is built when the class loads and registers
 * itself with the replica manager at that point. targetReceiveInvitation stores a RECEIVED
 * invitation keyed by serviceId, and acceptInvitation or declineInvitation later update it. handle
 * looks for an invitation not yet DONE whose domain id prefixes the replica type and whose peer id
 * matches the sender. For such a replica it reads a FetchInfo header, creates the global space if
 * needed and builds the dynamic space from the rest of the stream. It then deletes both the
 * invitation and the queued replica.
 */
package com.belmemex.workplace.services.fetch;

import com.belmemex.core.locking.AllreadyInUseException;
import com.belmemex.core.locking.LockHandler;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.database.Personal;
import com.belmemex.models.base.User;
import com.belmemex.models.personal.Account;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.models.personal.Invitation;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.replica.IReplicaHandler;
import com.belmemex.p2prs.replica.ReplicaEvent;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.querypipe.Util;
import com.belmemex.repository.DeploymentPackageHelper;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ModelInfo;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.init.NewGlobalSpacePage;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.RSManager;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.services.invitation.InvitationStatus;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.util.NotificationHelper;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TargetFetchService implements IReplicaHandler {

	private final Log log = LogService.getLog(TargetFetchService.class);

    /**
     * Returned by getSupportedType as the replica type this handler is registered for.
     */
    private static final String DS_DATA_TYPE = "%.dmp";

	/**
	 * Eager singleton, so the constructor's connection lookup and registration run at class load;
	 * after shutdown sets it to null, getInstance returns null.
	 */
	private static TargetFetchService service = new TargetFetchService();

	private FetchServiceInfoHandler infoHandler;

	/**
	 * Personal-database connection used for every invitation query, store and delete, and for new
	 * GlobalSpaceInfo records.
	 */
	private IConnection personalConn;

	public static TargetFetchService getInstance() {
		return service;
	}

	private TargetFetchService() {
		personalConn = Personal.getConnection();
		infoHandler = new FetchServiceInfoHandler();
		// Registering with the replica manager is what makes handle receive incoming replicas.
		RSManager.getReplicationService().getReplicaManager().register(this);
	}

	/**
	 * Updates only the first invitation found for serviceId; with none, it only logs, so accepting
	 * never creates an invitation. Peer id, domain id and target name are overwritten with the
	 * given values and the local account name before the status becomes ACCEPTED.
	 */
	public synchronized void acceptInvitation(String serviceId, String peerId, String domainId) {
		// get the invitation object for the keyValue
		Iterator iter = personalConn.getIteratorByOql(Invitation.class,
				"serviceId = $1", new Object[] { serviceId });

		// check if the iterator has an invitation object
		if (!iter.hasNext()) {
			log.debug("No invitation to accept KEY=" + serviceId);
			return;
		}

		// update the invitation status
		String name = Personal.getAccount().getBelmemexName();
		Invitation invitation = (Invitation) iter.next();
		invitation.setServiceId(serviceId);
		invitation.setPeerId(peerId);
		invitation.setDomainId(domainId);
		invitation.setTargetName(name);
		invitation.setStatus(new Integer(
				InvitationStatus.STATUS_ACCEPTED.getValue()));
		invitation.store();
		log.debug(Personal.getAccount().getFullName() + " : Accepted invitation KEY=" + serviceId);
	}

	/**
	 * Same lookup and overwrites as acceptInvitation but sets DECLINED; a missing invitation is
	 * only logged.
	 */
	public synchronized void declineInvitation(String serviceId, String peerId,
			String domainId) {
		// get the invitation object for the keyValue
		Iterator iter = personalConn.getIteratorByOql(Invitation.class,
				"serviceId = $1", new Object[] { serviceId });

		// check if the iterator has an invitation object
		if (!iter.hasNext()) {
			log.debug("No invitation to decline KEY=" + serviceId);
			return;
		}

		// update the invitation status
		String name = Personal.getAccount().getBelmemexName();
		Invitation invitation = (Invitation) iter.next();
		invitation.setServiceId(serviceId);
		invitation.setPeerId(peerId);
		invitation.setDomainId(domainId);
		invitation.setTargetName(name);
		invitation.setStatus(new Integer(
				InvitationStatus.STATUS_DECLINED.getValue()));

		invitation.store();
		log.debug("Invitation declined KEY=" + serviceId);
	}

	/**
	 * Returns the first invitation with this serviceId, or null when none exists; unlike the
	 * writers it is not synchronized.
	 */
	public Invitation getInvitationByKey(String serviceId) {
		// select the invitation key
		Invitation invitation = null;
		IClassDescriptor classDesc = personalConn.getRepositoryDescriptor().getClassDescriptor(Invitation.class);
		Iterator iter = personalConn.getIteratorByOql(classDesc,
				"serviceId = $1", new Object[] { serviceId });

		// check if the iterator has an invitation object
		if (iter.hasNext()) {
			invitation = (Invitation) iter.next();
		}

		return invitation;

	}

	public String getSupportedType() {
		// return the supported type
		return DS_DATA_TYPE;
	}

	/**
	 * True means the replica is consumed or not meant for this handler, false that it should be
	 * processed again. The work runs through the lock service under the replica ruid, with the
	 * event passed in the map. A lock already in use is logged and answers true; any other
	 * lock-service failure answers false.
	 */
	public synchronized boolean handle(ReplicaEvent event) {
		log.debug(Personal.getAccount().getFullName() + " : processing incoming fetch packet");

		// lock on the replica id
		final String key = Long.toString(event.getEvent().getRuid());
		final Map map = new HashMap();
		map.put("event", event);
		try {
			return (Boolean) SystemRegistry.getLockService().execute(map,
			new LockHandler() {
        @Override
        public Object doSingleSynch(Map map) throws Exception {

            ReplicaEvent event = (ReplicaEvent) map.get("event");
            ReplicaInfo info = event.getEvent();
            IReplicationService serv = event.getService();
            InputStream replicaStream = null;


            // Any exception in these steps is caught below, a re-download is requested and false
            // is returned.
            try {
                // get all invitations which are not done yet
                Iterator iter = personalConn.getIteratorByOql(
                        Invitation.class, "status != $1",
                        new Object[]{new Integer(InvitationStatus.STATUS_DONE.getValue())});

                // check if the iterator has an invitation object
                if (!iter.hasNext()) return false;

                // test iterator if we can find the correct invitation
                Invitation support_inv = null;
                // Keeps the first unfinished invitation whose domain id is a prefix of the replica
                // type and whose peer id equals the sender id; support_inv is reset after each
                // mismatch so it stays null when none fits. For example, domain "d1" matches a
                // type starting with "d1". No unfinished invitations at all gives false, but
                // unmatched ones give true.
                while (iter.hasNext()) {
                    support_inv = (Invitation) iter.next();
                    // found an invitation which matches the conditions
                    if (info.getType().startsWith(support_inv.getDomainId())
                            && info.getPeerInfo().getId().equals(support_inv.getPeerId()))
                        break;
                    support_inv = null;
                }

                // only a matching invitation means we have to create a dynamic space
                if (support_inv == null)
                    return true;

                // get the content
                final InputStream dsInputStream = serv.getStorageManager().
                        getReplicaAsStream(info);
                // Held in replicaStream so the finally block closes it even when a later step
                // throws.
                replicaStream = dsInputStream;

                // read in the fetch info
                ObjectInputStream ois = new ObjectInputStream(dsInputStream);
                // Limits deserialized classes to the Util.PEER_CLASSES filter, since the stream
                // comes from another peer.
                ois.setObjectInputFilter(Util.PEER_CLASSES);
                // The stream begins with a FetchInfo; the same ObjectInputStream, now positioned
                // after it, is handed to createDynamicSpace to read the space content.
                FetchInfo fInfo = (FetchInfo) ois.readObject();
                log.debug("DynamicSpace = " + fInfo.getName());
                log.debug("DomainId = "
                        + fInfo.getDomainId());

                // select the corresponding global space, create it if missing
                IGlobalSpaceAdapter gs = SpacesService.getInstance().getGlobalSpaceAdapterById(fInfo.getGlobalSpaceId());
                // No local global space has this id, so one is built from the FetchInfo fields,
                // stored, and registered through SpacesService before the dynamic space is created
                // in it.
                if (gs == null) {
                    GlobalSpaceInfo gsi = GlobalSpaceInfo.newGlobalSpaceInfoInstance(personalConn);
                    gsi.setProperty("id", fInfo.getGlobalSpaceId());
                    gsi.setName(fInfo.getGlobalSpaceName());
                    gsi.setDescription(fInfo.getGlobalSpaceDescription());

                    // A packet without model bytes falls back to the standard model file. The
                    // chosen bytes are stored as the deployment package and also parsed for model
                    // name, version and provider.
                    byte[] modelData = fInfo.getModelBinary();
                    if (modelData == null)
                    modelData = getDefaultModelBynaries();
                    gsi.setDeploymentPackage(new LongBinaryItem(fInfo.getModelFile(), modelData));

                    ModelInfo modelInfo = DeploymentPackageHelper.getModelInfo(new ByteArrayInputStream(modelData));
                    gsi.setModelName(modelInfo.getName());
                    gsi.setModelVersion(modelInfo.getVersion());
                    gsi.setModelProvider(modelInfo.getProvider());

                    gsi.setOwnerAccountId(fInfo.getOwnerAccountId());
                    gsi.setOwnerPeerId(fInfo.getOwnerPeerId());
                    gsi.setOwnerFullName(fInfo.getOwnerFullName());
                    gsi.store();
                    gs = SpacesService.getInstance().createGlobalSpace(gsi);
                }

                // Only an IllegalStateException whose message is exactly "DS adapter is already
                // active" is swallowed. In that case a space that is already open still counts as
                // fetched, and notification and clean-up go ahead; any other exception reaches the
                // outer catch.
                try {
                    IDynamicSpaceAdapter dsa = gs.createDynamicSpace(fInfo.getName(),
                            fInfo.getDescription(), fInfo.getDomainId(), ois);

                    WPStatisticService.getInstance().operate("Join dynamic space");

                    // dont forget to close the incoming stream
                    dsInputStream.close();

                    // update user information
                    Account myAccount = Personal.getAccount();
                    // The user record in the new space's own connection is refreshed from the
                    // local account and stored.
                    User usr = dsa.getConnection().getUser();
                    usr.updateFromAccount(myAccount);
                    usr.store();
                } catch (IllegalStateException e) {
                    if (!e.getMessage().equals("DS adapter is already active")) {
                        throw e;
                    }
                }

                // Announces the finished fetch for this space name and domain id through
                // NotificationServer.
                FetchDoneNotification fetchNotification = new FetchDoneNotification(
                        fInfo.getName(), fInfo.getDomainId());
                NotificationServer.getInstance().registerNotification(fetchNotification);

                // delete the invitation key
                if (support_inv != null) {
                    // Once deleted, later replicas from this peer and domain match no invitation
                    // unless another unfinished one fits, so handle answers true without
                    // rebuilding.
                    personalConn.delete(support_inv);
                }

                // Deleting the queued replica is best effort; a failure is only logged at debug
                // level.
                try {
                    RSManager.getReplicationService().getQueueManager().deleteReplica(info);
                } catch (Exception ex) {
                    if (log.isDebugEnabled())
                        log.debug("Replica does not delet the temp file", ex);
                }


            } catch (Exception e) {
                log.warn("unable to restore dynamic space from fetch packet .. try to re-download", e);


                try {
                    // Asks the queue manager to fetch the replica again; if that also fails, the
                    // error is logged and the user gets an error notification built from UI
                    // properties.
                    RSManager.getReplicationService().getQueueManager().forceReloadReplica(info);
                } catch (Exception e1) {
                    log.error("handle", e1);

                    NotificationHelper.errorNotification(UIPropertiesHelper.getProperty("load.workspace.error.title"),
                            UIPropertiesHelper.getProperty("load.workspace.error.message"));
                }

                return false;
            } finally {
                // closeQuietly ignores null, which covers the returns made before the stream was
                // opened.
                closeQuietly(replicaStream);
            }
            // Reached only when the inner block finishes without returning; this delete attempt is
            // also best effort.
            try {
                RSManager.getReplicationService().getQueueManager().deleteReplica(info);
            } catch (Exception ex) {
                if (log.isDebugEnabled())
                    log.debug("Replica does not delet the temp file", ex);
            }

            return true;
        }

        }, key);
		} catch (AllreadyInUseException e) {
			log.warn("FetchService.handle()", e);
			return true;
		} catch (Exception e) {
			log.error("FetchService.handle()", e);
			return false;
		}

	}

	/**
	 * Reads the standard model file named by NewGlobalSpacePage into bytes; a missing file is
	 * logged and yields null.
	 */
	private byte[] getDefaultModelBynaries() {

		File standardModel = NewGlobalSpacePage.getStandardModel();
		try {
			return DeploymentPackageHelper.toBytes(new FileInputStream(
					standardModel));
		} catch (FileNotFoundException e) {
			log
					.error("Redeploying global spaces: Standard model not found.",
							e);
			return null;
		}
	}

	/**
	 * Swallows the IOException, logging it at debug level, so it can run in a finally block
	 * without hiding the original exception.
	 */
	private void closeQuietly(InputStream in) {
		if (in == null)
			return;
		try {
			in.close();
		} catch (IOException e) {
			log.debug("unable to close replica stream", e);
		}
	}

	/**
	 * Stores a new RECEIVED invitation for serviceId with the given peer and domain ids and the
	 * local account name as target. A repeated serviceId is only logged, so an existing invitation
	 * is never reset, whatever its status.
	 */
	public synchronized void targetReceiveInvitation(String serviceId,
			String peerId, String domainId) {

		// test if the there is already an invitation for the data
		final Iterator iter = personalConn.getIteratorByOql(Invitation.class,
				"serviceId = $1", new Object[] { serviceId });

		// check if the iterator has an invitation object
		if (iter.hasNext()) {
			// we have already this invitation
			log.debug(Personal.getAccount().getFullName() + " : receive invitation which already exists KEY=" + serviceId);
			return;
		}

		// create the received invitation
		final String name = Personal.getAccount().getBelmemexName();
		Invitation invitation = Invitation.newInvitationInstance(personalConn);
		invitation.setServiceId(serviceId);
		invitation.setPeerId(peerId);
		invitation.setDomainId(domainId);
		invitation.setTargetName(name);
		invitation.setStatus(new Integer(
				InvitationStatus.STATUS_RECEIVED.getValue()));

		invitation.store();
		log.debug(Personal.getAccount().getFullName() + " : target " + invitation.getServiceId() + " " + InvitationStatus.valueOf(invitation.getStatus().intValue()));
	}

	/**
	 * A serviceId with no stored invitation reports STATUS_SENT; otherwise the stored integer is
	 * mapped back through InvitationStatus.valueOf.
	 */
	public InvitationStatus getInvitationStatus(String serviceId) {

		final Invitation invitation = getInvitationByKey(serviceId);
		if (invitation != null)
			return InvitationStatus.valueOf(invitation.getStatus().intValue());

		return InvitationStatus.STATUS_SENT;
	}

	/**
	 * Clears the singleton and its info handler; the replica-manager registration is left in
	 * place.
	 */
	public void shutdown() {
		infoHandler = null;
		service = null;
	}

}
