/*
 * Queries, deletes and collects invitation data in the personal database through the connection
 * from Personal.getConnection. Lookups use OQL with positional $n parameters filled from an object
 * array. Status values are the integer values of InvitationStatus constants, and pending means
 * sent or reminder-sent. getKnownPeersInfos separately turns a space's users into peer infos from
 * the replication service's peer manager.
 */
package com.belmemex.workplace.util;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;
import com.belmemex.models.personal.Invitation;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.workplace.services.RSManager;
import com.belmemex.workplace.services.invitation.InvitationStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PendingInvitaionHelper {
  private static final Log log = LogService.getLog(PendingInvitaionHelper.class);  
  
  /**
   * Deletes every sent or reminder-sent invitation for this peer in this space and keeps
   * invitations with any other status. A null peer or space id makes it do nothing.
   */
  public static void removeInvitation(String peerId, String spaceId){
    log.debug("removeInvitation peerId: " + peerId + " ; Space: " + spaceId);
    
    if ((peerId==null) || (spaceId==null)) return;
    
    final IConnection connection = Personal.getConnection();
    Iterator inviIt = connection.getIteratorByOql(Invitation.class, "(status=$1 or status=$2) and peerId=$3 and domainId=$4",
                                new Object[]{ new Integer(InvitationStatus.STATUS_SENT.getValue()), 
                                              new Integer(InvitationStatus.STATUS_REMINDER_SENT.getValue())
                                              , new String (peerId), new String (spaceId)});
    
    while (inviIt.hasNext()) {
        Invitation tempInvite = (Invitation) inviIt.next();        
        
        log.debug("deleting invitation (STATUS_SENT)");
        connection.delete(tempInvite);
    } 
  }

  public static void removeInvitation(final Invitation invitation) {    
    final IConnection connection = Personal.getConnection();
    
    connection.delete(invitation);
  }
  
  public static void removeInvitations(final Iterator<Invitation> iterator) {    
    final IConnection connection = Personal.getConnection();
    
    while (iterator.hasNext()){      
      connection.delete(iterator.next());
    }
  }

  /**
   * Never returns null: a null collection from the query becomes an empty iterator.
   */
  public static Iterator getInvitationsIterator(final Integer statusIds[]) {
    Collection invitations = getInvitations(statusIds);
    if (invitations != null) {
      return invitations.iterator();
    }
    
    return new ArrayList().iterator();
  }  

  /**
   * Builds one OR term per status id, with parameters numbered from 1 in array order, and passes
   * the array itself as the parameter values. For three ids the query is "status=$1 or status=$2
   * or status=$3".
   */
  public static Collection getInvitations(final Integer statusIds[]) {
    final IConnection connection = Personal.getConnection();
        
    String query = "";
    
    int i;
    for (i = 1; i < statusIds.length; i++) {
        query += "status=$" + i + " or ";
    }
    
    query += "status=$" + i;
            
    return connection.getCollectionByOql(Invitation.class, query,
                                               statusIds);
  }  

  public static Collection getPendingInvitations(){
    return getInvitations(new Integer[]{ InvitationStatus.STATUS_SENT.getValue(), InvitationStatus.STATUS_REMINDER_SENT.getValue() }); 
  }
  
  /**
   * Adds peer info for each user whose last peer id is set and differs from this machine's own
   * peer id, in the order the space returns its users. Users who share a peer id each add their
   * own entry.
   */
  public static List<PeerInfo> getKnownPeersInfos(final DynamicSpace space){
    String myLastPeer = RSManager.getReplicationService().getPeerManager().getMyInfo().getId();
    
    List<PeerInfo> peersInfos = new LinkedList<PeerInfo>();
    
    for (User user : (Collection<User>) space.getUsers()) {
      String peerId = user.getLastPeerId();
      
      if (peerId != null && !myLastPeer.equals(peerId)) {
        PeerInfo info = RSManager.getReplicationService().getPeerManager().getInfo(peerId);
        
        peersInfos.add(info);
      }
    }
    
    return peersInfos;
  }
}
