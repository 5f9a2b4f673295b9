/*
 * Reacts to replica events for space dump data. When a replica's type ends in .dmp, it searches
 * the personal database for an Invitation not yet DONE whose domain id starts the type and whose
 * peer id equals the replica's peer. The first such invitation is marked DONE and stored. Events
 * that are not dumps return true, as does a matched dump; a dump with no matching invitation
 * returns false.
 */
package com.belmemex.workplace.services.fetch;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.personal.Invitation;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.p2prs.replica.ReplicaEvent;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.server.IReplicaInfoHandler;
import com.belmemex.workplace.services.invitation.InvitationStatus;

import java.util.Iterator;

/**
 * Service info handler for fetch services.
 * 
 */
public class FetchServiceInfoHandler implements IReplicaInfoHandler {
   private static final Log log = LogService.getLog(FetchServiceInfoHandler.class);

   private final static String DS_DATA_SUFFIX = ".dmp";

   /*
    * (non-Javadoc)
    * 
    * @see com.belmemex.p2prs.server.IReplicaInfoHandler#handle(com.belmemex.p2prs.replica.ReplicaEvent)
    */
   public boolean handle(ReplicaEvent event) {
      ReplicaInfo info = event.getEvent();
      event.getService();
      // A missing info or type, or a type without the .dmp suffix, is not a dump, so it is passed
      // over with true.
      if (info == null)
         return true;
      if (info.getType() == null)
         return true;
      if (!info.getType().endsWith(DS_DATA_SUFFIX))
         return true;

      // A dump replica must name its peer, which the matching below relies on; without one the
      // handler throws instead of returning.
      if (info.getPeerInfo() == null)
         throw new IllegalStateException("replica peerinfo == null!");

      IConnection personalConn = Personal.getConnection();
      String whereClause = "status != $1";
      // Only invitations whose status differs from DONE are candidates, so an invitation already
      // completed is never matched again.
      Object[] valueArray = new Object[] { new Integer(InvitationStatus.STATUS_DONE.getValue()) };
      Iterator it = personalConn.getIteratorByOql(Invitation.class, whereClause, valueArray);
      if (!it.hasNext()) {
         return false;
      }
      Invitation invitation = null;
      while (it.hasNext()) {
         invitation = (Invitation) it.next();
         // check if invitation matches the replication object
         if (info.getType().startsWith(invitation.getDomainId())
               && info.getPeerInfo().getId().equals(invitation.getPeerId())) {
            // invitation does matter
            break;
         }
         // Reset so that a loop ending without a match leaves null rather than the last invitation
         // read.
         invitation = null;
      }
      if (invitation == null)
         return false;
      invitation.setStatus(new Integer(InvitationStatus.STATUS_DONE.getValue()));
      log.debug("Set invitation status DONE for invitation with KEY=" + invitation.getServiceId());
      invitation.store();

      return true;
   }

   public int getSupportedTypes() {
      return 2;
   }
}
