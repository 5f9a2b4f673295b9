package com.belmemex.workplace.services.fetch;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.base.User;
import com.belmemex.models.personal.Invitation;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.ojb.DamagedObjectsException;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.repository.ObjectId;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.RSManager;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.invitation.InvitationStatus;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.ReplicationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Sender side of a fetch. It records invitations in the personal database and, once an invitation
 * is acknowledged, replicates the space dump to the target peer.
 */
public class SourceFetchService {
   private static final Log log = LogService.getLog(SourceFetchService.class);
   private IConnection personalConn;
   private static SourceFetchService service = new SourceFetchService();

   private static final String DS_DATA_SUFFIX = ".dmp";

   public SourceFetchService() {
      // The personal connection is taken once, when the singleton is created.
      personalConn = Personal.getConnection();
   }

   public static SourceFetchService getInstance() {
      return service;
   }

   public void shutdown() {
      // After shutdown, getInstance returns null.
      service = null;
   }

   /**
    * @param targetPeerId
    * @param dynamicSpaceId
    * @param targetName
    * @param status
    * @return The invitation key identifiying the created invitation.
    */
   public String addInvitation(String targetPeerId, ObjectId dynamicSpaceId, String targetName,
         InvitationStatus status) {

      Invitation invitation = Invitation.newInvitationInstance(personalConn);
      // The invitation's own id, as a string, is its key. It is returned to callers and looked up
      // by getInvitationByKey.
      invitation.setServiceId(invitation.getId().toString());
      invitation.setDomainId(dynamicSpaceId.toString());
      invitation.setPeerId(targetPeerId);
      invitation.setTargetName(targetName);
      invitation.setStatus(status.getValue());
      invitation.store();

      log.debug("New invitation KEY " + invitation.getServiceId()); //$NON-NLS-1$
      log.debug("target PeerId= " + targetPeerId); //$NON-NLS-1$

      return invitation.getServiceId();
   }

   /**
    * @param targetPeerId
    * @param dynamicSpaceId
    * @param targetName
    * @return The invitation key identifiying the created invitation.
    */
   public String addInvitation(String targetPeerId, ObjectId dynamicSpaceId, String targetName) {
      return addInvitation(targetPeerId, dynamicSpaceId, targetName, InvitationStatus.STATUS_SENT);
   }

   /**
    * @param invitationKey
    */
   public Invitation getInvitationByKey(String invitationKey) {
      // Returns null when no invitation has the key. If several do, only the first from the
      // iterator is returned.
      Invitation inv = null;
      Iterator it = personalConn.getIteratorByOql(Invitation.class, "serviceId = $1", //$NON-NLS-1$
            new Object[] { invitationKey });
      if (it.hasNext()) {
         inv = (Invitation) it.next();
      }
      return inv;
   }

   /**
    * @param invitationKey
    * @param targetAccountId
    * @param targetPeerInfo
    * @param belmemexName
    * @return True if the transition could be made and replication started.
    */
   public synchronized boolean acknowlegeInvitation(String invitationKey, String targetAccountId, PeerInfo targetPeerInfo, String belmemexName) {
      // match data to invitation instance to determine if we have to react
      Invitation invitation = getInvitationByKey(invitationKey);
      // no invitation received or status is past acceptation: nothing to do
      if (invitation == null || invitation.getStatus().intValue() > InvitationStatus.STATUS_ACKNOWLEGED.getValue()) {
         // Status values are compared numerically. An invitation still at ACKNOWLEGED passes this
         // check again and is replicated again.
         log.debug("No invitation matching acceptance from user " + (invitation == null ? null : invitation.getTargetName())); //$NON-NLS-1$
         log.debug("KEY= " + invitationKey); //$NON-NLS-1$
         return false;
      }
      // reaction is required: update invitation instance
      invitation.setStatus(new Integer(InvitationStatus.STATUS_ACKNOWLEGED.getValue()));
      // The status is stored before replication. The method returns true even when replicate
      // returns early or fails, and the invitation then stays ACKNOWLEGED.
      invitation.store();
      log.debug("Invitation acknowledged for target: " + invitation.getTargetName()); //$NON-NLS-1$

      // replicate data to the accepting user
      replicate(invitation, targetAccountId, targetPeerInfo, belmemexName);
      return true;
   }

   /**
    * @param invitationKey
    */
   public void discardInvitation(String invitationKey) {
      // match data to invitation instance to determine if we have to react
      Invitation invitation = getInvitationByKey(invitationKey);
      if (invitation == null) {
         log.debug("No invitation to discard KEY=" + invitationKey); //$NON-NLS-1$
      }
      else {
         // Once deleted, a later acknowledge with this key returns false.
         personalConn.delete(invitation);
         log.debug("Invitation deleted KEY=" + invitationKey); //$NON-NLS-1$
         log.debug("targetName " + invitation.getTargetName()); //$NON-NLS-1$
      }
   }

   /**
    * Requires an adapter for the invitation's domain and a pending user with the given name. If
    * either is missing it returns and the invitation is kept; a missing adapter is logged as an
    * error.
    */
   private synchronized void replicate(Invitation invitation, String targetAccountId, PeerInfo targetPeerInfo, String targetTargetName) {
      IDynamicSpaceAdapter adapter = SpacesService.getInstance().getDynamicSpaceAdapterById(
            invitation.getDomainId());
      if (adapter == null) {
         log.error("failed:"); //$NON-NLS-1$
         log.error("dynamic space adapter was not found by domain id = " + invitation.getDomainId()); //$NON-NLS-1$
         return;
      }
      IConnection dsConn = adapter.getConnection();

      User targetUser = adapter.getDynamicSpace().getUserByBelmemexName(targetTargetName);

      if (targetUser == null) {
         log.debug("No pending user with name: " + targetTargetName); //$NON-NLS-1$
         return;
      }
      // Login name and account id both become targetAccountId. The user stops being pending and
      // joins the manager group before any data is sent.
      targetUser.setLoginName(targetAccountId);
      targetUser.setLastPeerId(targetPeerInfo.getId());
      targetUser.setAccountId(targetAccountId);
      targetUser.setPending(false);
      targetUser.addUserGroup(adapter.getDynamicSpace().getManagerUserGroup());
      targetUser.store();

      log.debug("Start replicating to " + targetUser.getBelmemexName()); //$NON-NLS-1$
      // Pass the IDs to the presence service. Then, online
      // notifications will include the new user.
      PresenceService.getInstance().processAccountPeer(targetAccountId, targetPeerInfo.getId());

      // The replication target list holds only the accepting peer.
      Collection c = new Vector();
      c.add(targetPeerInfo);

      FetchInfo info = new FetchInfo(adapter.getDynamicSpace(), adapter.getGlobalSpaceAdapter()
            .getGlobalSpaceInfo());

      FileOutputStream fileOut = null;
      try {
         // The temp file name starts with the domain id and ends with ".dmp".
         // FetchServiceInfoHandler matches replicas by that prefix and suffix.
         File f = File.createTempFile(invitation.getDomainId(), DS_DATA_SUFFIX, new File(System.getProperty("java.io.tmpdir"))); //$NON-NLS-1$
         fileOut = new FileOutputStream(f);
         ObjectOutputStream out = new ObjectOutputStream(fileOut);
         // Stream order is FetchInfo first, then the space dump; a reader must consume them in the
         // same order.
         out.writeObject(info);
         dsConn.dump(out);
         RSManager.getReplicationService().replicate(c, f, (byte) 0,
               ReplicationHelper.isCompressed());
         // The invitation is deleted and the temp file removed only after replicate returns
         // without exception. On failure both remain.
         personalConn.delete(invitation);
         f.delete();
      }
      catch (DamagedObjectsException e) {
         WorkplacePlugin.handleException(MessageFormat.format(new DefaultBundlePropertiesGetter(
               "com.belmemex.workplace.services.fetch.SourceFetchService").getBundleProperty("message.error.damagedObjects"), //$NON-NLS-1$ //$NON-NLS-2$
               adapter.getName(), targetTargetName), e, true);
      }
      catch (Exception e1) {
         log.error("replicate()", e1); //$NON-NLS-1$
      }
      finally {
         // Only the file stream is closed here; a close error is ignored.
         if (fileOut != null) {
            try {
               fileOut.close();
            }
            catch (IOException ioEx) {
            }
         }
      }
   }
}
