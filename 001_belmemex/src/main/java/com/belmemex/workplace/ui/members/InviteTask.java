/*
 * Runs in the background to add contacts to a dynamic space as pending members and notify them.
 * Callers fill the invite list through the add methods, and then the worker calls
 * createAndSendInvitations. That method first stores each contact as a pending user and then
 * builds an invitation per contact, registering an invitation key for each. Notifications go only
 * to contacts that exist and are active, and sending starts after all of them are built.
 */
package com.belmemex.workplace.ui.members;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.database.Personal;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;
import com.belmemex.models.personal.Account;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.repository.ObjectId;
import com.belmemex.services.cud.userinfo.BaseUserInfo;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.RSManager;
import com.belmemex.workplace.services.fetch.SourceFetchService;
import com.belmemex.workplace.services.im.busineslogic.BusinessLogicLayerImpl;
import com.belmemex.workplace.services.invitation.InvitationNotification;
import com.belmemex.workplace.services.invitation.InvitationVersionNotification;
import com.belmemex.workplace.services.notification.NotificationServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class InviteTask extends BackgroundWorker {
  private final IDynamicSpaceAdapter dsAdapter;

  private static Log log = LogService.getLog(InviteTask.class);

  /**
   * Filled before the task runs; the add methods do not check for null or duplicates, so a contact
   * added twice is processed twice.
   */
  private List<BaseUserInfo> inviteList;

  /**
   * Creates a task that invites contacts to the given dynamic space
   * 
   * @param dsAdapter
   */
  public InviteTask(IDynamicSpaceAdapter dsAdapter) {
    this.dsAdapter = dsAdapter;
    inviteList = new ArrayList<BaseUserInfo>();
  }
  
  public void addUserInvitation(BaseUserInfo info) {
    inviteList.add(info);
  }

  public void addUsersToInvite(List<? extends BaseUserInfo> users) {
    inviteList.addAll(users);
  }

  @Override
  public Object doAsynchron() {
    createAndSendInvitations();
    return null;
  }

  // true if belmemex ID, user ID and first name are all set and equal
  private static boolean isEmailContact(BaseUserInfo userInfo){
    // Example: belmemex ID x, user ID x and first name x give true, first name Ann gives false,
    // and any null among the three gives false.
    if (userInfo.getBelmemexID()!= null &&
        userInfo.getUserID()!= null &&
        userInfo.getFirstName()!= null &&
        userInfo.getBelmemexID().equals(userInfo.getUserID())
        &&userInfo.getFirstName().equals(userInfo.getUserID()))
      return true;
    return false;
  }

  /**
   * Invites new members to the dynamic space for the current users and sends invitation messages
   * to all selected contacts.
   * 
   */
  public void createAndSendInvitations() {
    log.debug("Invite task: BEGIN");

    // add selected contacts to the space
    List<InvitationNotification> invitations = createInvitations();

    // send the invitations to participants
    sendInvitations(invitations);
    log.debug("InviteTask END");
  }

  /**
   * Adds the selected contacts as pending members and creates the invitation messages for
   * those contacts that exist and are active
   * 
   * @return list of invitation notifications
   */
  public List<InvitationNotification> createInvitations() {

    Account account = Personal.getAccount();
    PeerInfo peerInfo = RSManager.getReplicationService().getPeerManager().getMyInfo();

    // Checked after the account and peer info are fetched, so those lookups run even when the
    // adapter is missing.
    if (dsAdapter == null) {
      throw new IllegalArgumentException("DsAdapter is null");
    }

    List<InvitationNotification> invitations = new ArrayList<InvitationNotification>();

    // check if there is any selected members(contacts)
    if(inviteList.isEmpty()){
      // With nothing to invite, no users are stored and no keys are registered.
      return invitations;
    }

    DynamicSpace ds = dsAdapter.getDynamicSpace();
    
    // All pending members are stored before any invitation is built, so a failure while building
    // invitations leaves the members already saved.
    for(BaseUserInfo userInfo : inviteList){
      addPendingMember(userInfo);
    }
    
    for(BaseUserInfo userInfo : inviteList){

      String peerId = userInfo.getBelmemexID();
      ObjectId dsId = dsAdapter.getDynamicSpace().getId();
      String belmemexName = userInfo.getUserID();

      InvitationNotification notification = new InvitationVersionNotification(peerId, ds, account, peerInfo, null);
      // The key is registered for each contact, including those filtered out below, so an inactive
      // contact gets a registered key but no notification.
      notification.setInvitationKey(SourceFetchService.getInstance().addInvitation(
          userInfo.getBelmemexID(), dsId, belmemexName));
      notification.setTargetName(belmemexName);
      
      // Contacts are checked by user ID, and unknown or inactive ones are left out of the returned
      // list.
      if(BusinessLogicLayerImpl.getInstance().isContactExistAndActive(belmemexName)){
        invitations.add(notification);
      }
    }    

    return invitations;
  }

  /**
   * Sends the invitations messages to selected contacts of a dynamic space
   * 
   * @param invitations
   */
  public void sendInvitations(List<InvitationNotification> invitations) {
    for (InvitationNotification invitationNotification : invitations) {
      NotificationServer.getInstance().send(invitationNotification);
    }
  }

  /**
   * Retrieves the information of all other contacts of a dynamic space
   * 
   * @return list of peerInfo
   */
  private List<PeerInfo> getKnownPeersInfos () {
    // Example: with users whose last peer ids are A, null and this peer's own id, only the info
    // for A is returned.
    String myPeerId =
        RSManager.getReplicationService().getPeerManager().getMyInfo().getId();

    List<PeerInfo> peers = new LinkedList<PeerInfo>();
    for (User user : (Collection<User>) dsAdapter.getDynamicSpace().getUsers()) {
      String userPeerId = user.getLastPeerId();
      if ((userPeerId != null) && (!myPeerId.equals(userPeerId))) {
        peers.add(RSManager.getReplicationService().getPeerManager().getInfo(userPeerId));
      }
    }
    return peers;
  }

  public void addPendingMember(BaseUserInfo userInfo) {
    IConnection c = dsAdapter.getConnection();
    // Reuses the space's user with the same name, so re-inviting updates that record. Otherwise a
    // new user is created on the space's connection.
    User user = dsAdapter.getDynamicSpace().getUserByBelmemexName(userInfo.getUserID());
    if (user == null){
      user = User.newInstance(c);
    }
    user.setAccountId(userInfo.getUserID());
    user.setLoginName(userInfo.getUserID());
    user.setLastPeerId(userInfo.getBelmemexID());
    // A first or last name that is blank after trimming is replaced in the caller's BaseUserInfo
    // by the stored user's name; a null name stays null.
    if (userInfo.getFirstName() != null && "".equals(userInfo.getFirstName().trim())) {
      userInfo.setFirstName(user.getFirstName());
    }
    if (userInfo.getLastName() != null && "".equals(userInfo.getLastName().trim())) {
      userInfo.setLastName(user.getLastName());
    }
    user.setFirstName(userInfo.getFirstName());
    user.setLastName(userInfo.getLastName());
    user.setFullName(getUserFullName(userInfo));
    user.setOrganization(userInfo.getCompany());
    user.setCountry(userInfo.getRegion());
    user.setLanguage(userInfo.getLanguage());
    user.setTitle(userInfo.getTitle());
    user.setBelmemexName(userInfo.getUserID());
    
    user.setPending(true);
      log.debug("InviteTask: add pending member " + user.getFullName());
    
    

    user.store();
    
      
  }
  
  private String getUserFullName(BaseUserInfo userInfo){
    // Example: Ann and Lee give "Ann Lee", Ann alone gives "Ann " with a trailing space, and two
    // nulls give an empty string.
    String firstName = "";
    String lastName = "";
    if (userInfo.getFirstName() != null) {
      firstName = userInfo.getFirstName()+ " ";
    }
    if (userInfo.getLastName() != null) {
      lastName = userInfo.getLastName();
    }
    return firstName + lastName;
  }
}
