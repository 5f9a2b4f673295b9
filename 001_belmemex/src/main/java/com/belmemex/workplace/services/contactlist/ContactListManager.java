/*
 * Synchronizes the local contact store with the contact list held by the CUD service. On the first
 * update, users from the dynamic spaces are uploaded to CUD. Local UserVOs and CUD ContactAdapters
 * are then keyed by name, and each name from either side is added locally, deleted locally, or
 * updated when the CUD version is newer. Deleting a contact also uninvites pending users that the
 * local account created, and updating one resends stored pending invitations that match its info.
 * All state lives in singletons such as BusinessLogicLayerImpl, SpacesService and
 * CUDClientCommunicationService, and the two public sync entry points both end in one static
 * synchronized method.
 */
package com.belmemex.workplace.services.contactlist;

import com.belmemex.core.log.Logger;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.database.Personal;
import com.belmemex.models.base.User;
import com.belmemex.models.personal.Invitation;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.userinfo.ContactAdapter;
import com.belmemex.services.cud.userinfo.UserInfoAdapter;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.im.bl.impl.ContactManager;
import com.belmemex.workplace.services.im.bl.impl.ControllerFacadeImpl;
import com.belmemex.workplace.services.im.bl.impl.InviteStatus;
import com.belmemex.workplace.services.im.bl.impl.InviteType;
import com.belmemex.workplace.services.im.busineslogic.BusinessLogicLayerImpl;
import com.belmemex.workplace.services.im.databaseLayer.DatabaseLayerImpl;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.notification.DistinctMessageNotification;
import com.belmemex.workplace.services.notification.Notification;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.services.notification.contacts.connection.ContactsConnectionNotificationService;
import com.belmemex.workplace.ui.members.InviteTask;
import com.belmemex.workplace.ui.members.Member;
import com.belmemex.workplace.ui.members.UninviteAction;
import com.belmemex.workplace.util.PendingInvitaionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state of its own apart from the logger; every read and write goes through the
 * singletons the methods call.
 */
public class ContactListManager {
	private static final Logger log = Logger.getLogger(ContactListManager.class);

	/**
	 * Keys CUD contacts by Belmemex name. When two contacts share a key, the later one replaces
	 * the earlier one in the map.
	 */
	private static Map<String, ContactAdapter> contactListToMap(List<ContactAdapter> contacts) {
		Map<String, ContactAdapter> map = new HashMap<String, ContactAdapter>();
		for(ContactAdapter contact: contacts) {
			
			String colanosName = contact.getBelmemexName();
			// A non-Belmemex invite with no Belmemex name takes its info as its name. This writes
			// into the adapter itself, so later readers of the same list see the filled-in name.
			if(colanosName == null && 
					!InviteType.BELMEMEX.getStringIdentifier().equals(contact.getInviteType())) {
				contact.setBelmemexName(contact.getInfo());
			}
			
			// A contact whose name is still null, such as one whose invite type matches the
			// BELMEMEX identifier, is stored under the null key, which HashMap allows.
			map.put(contact.getBelmemexName(), contact);
		}
		return map;
	}
	
	/**
	 * Puts a ';' after every element, so {a, b} gives "a;b;" in the set's iteration order; it is
	 * used only to build debug log text.
	 */
	private static String convertSetToString(final Set<? extends Object> set) {
		StringBuilder sb = new StringBuilder();
		for(Iterator i = set.iterator(); i.hasNext(); ) {
			sb.append(i.next());
			sb.append(";");
		}
		return sb.toString();
	}
	
	/**
	 * Keys are GUIDs and a later duplicate replaces an earlier one. The values are the same UserVO
	 * objects as in the list, so later in-place edits show through the map.
	 */
	private static Map<String, UserVO> userListToMap(List<UserVO> userList) {
		Map<String, UserVO> map = new HashMap<String, UserVO>();
		for(UserVO contact: userList) {
			map.put(contact.getGUID(), contact);
		}
		return map;
	}
	
	/**
	 * Returns the union of CUD names and local GUIDs with each name once, so CUD {a, b} and local
	 * {b, c} give {a, b, c}; this set drives the main sync loop.
	 */
	private static Set<String> getUniqueBelmemexNames(final List<ContactAdapter> cudContacts, 
													  final List<UserVO> localContacts) {
		Set<String> names = new HashSet<String>();
		for(ContactAdapter contact: cudContacts) {
			names.add(contact.getBelmemexName());
		}
		for(UserVO contact: localContacts) {
			names.add(contact.getGUID());
		}
		return names;
	}
	
	public static UserVO contactAdapterToUserVO(final ContactAdapter contactAdapter) {
		return contactAdapterToUserVO(contactAdapter, null);
	}

    /**
     * When contactId is given it is filled in place and the same object is returned; otherwise a
     * new UserVO is created.
     */
    public static UserVO contactAdapterToUserVO(final ContactAdapter contactAdapter, UserVO contactId) {
        if(contactId == null) {
            contactId = new UserVO();
        }
        contactId.setGUID(contactAdapter.getBelmemexName());
        contactId.setCudContactId(contactAdapter.getId());
        contactId.setInviteStatus(contactAdapter.getStatus());
        contactId.setInviteType(contactAdapter.getInviteType());

        // Falls back to info when the name is null, empty or only whitespace, so a name of "  "
        // with info "x" gives the full name "x".
        if(contactAdapter.getName() != null && !contactAdapter.getName().trim().equals("")) {
            contactId.setFullName(contactAdapter.getName());
        } else {
            contactId.setFullName(contactAdapter.getInfo());
        }

        contactId.setInfo(contactAdapter.getInfo());
        contactId.setCheckCode(contactAdapter.getCheckCode());
        contactId.setContactVersion(contactAdapter.getVersion());
        // Without an account id, info is used as the Belmemex id.
        contactId.setBelmemexId(contactAdapter.getAccountId() == null? contactAdapter.getInfo():contactAdapter.getAccountId());
        return contactId;
    }
	
	/**
	 * Builds one new UserVO per adapter, in list order.
	 */
	public static List<UserVO> contactListToUserVOList(final List<ContactAdapter> contacts) {
		List<UserVO> userList = new LinkedList<UserVO>();
		for(ContactAdapter contact: contacts) {
			UserVO userVO = contactAdapterToUserVO(contact);
			userList.add(userVO);
		}
		return userList;
	}
	
	/**
	 * Passing null makes the sync either fetch the list from CUD or use whatever the upload step
	 * returned.
	 */
	public static void synchronizeContactList() throws Exception {
		synchronizeContactList(null);
	}
	
	/**
	 * Runs only while the first-update flag is unmarked. It gathers users from every dynamic space
	 * into an active set and a pending set, removes names that are already synchronized, and
	 * returns the adapters CUD sends back.
	 */
	private static List<ContactAdapter> uploadLocalContactsToCUD() throws Exception {
		Set<String> activeContackts = new HashSet<String>();
		Set<String> pendingContackts = new HashSet<String>();
		List<ContactAdapter> uploadedContacts = new ArrayList<ContactAdapter>();

        if(!BusinessLogicLayerImpl.getInstance().isFirstUpdate()) {
            log.debug("upload contact list to CUD: skipped");
            return uploadedContacts;
        } else {
            log.debug("upload contact list to CUD for the first start");
        }

		Set<IDynamicSpaceAdapter> dynamicSpaces = SpacesService.getInstance().getAllDynamicSpaces();
		for(Iterator spaceAdapter = dynamicSpaces.iterator(); spaceAdapter.hasNext();) {
			Collection<User> users = ((IDynamicSpaceAdapter)spaceAdapter.next()).getDynamicSpace().getUsers();
			for(Iterator user = users.iterator(); user.hasNext();) {
				User dynamicSpaceUser = (User)user.next();

				// This check comes before the creator check, so a user who is not pending anywhere
				// goes to the active set whoever created them.
				if(SpacesService.getInstance().containsNotPendingUser(dynamicSpaceUser.getBelmemexName())) {
					log.debug("Prepare to upload ACTIVE user: " + dynamicSpaceUser.getBelmemexName());
					activeContackts.add(dynamicSpaceUser.getBelmemexName());
					continue;
				}

				User createdBy = dynamicSpaceUser.getCreatedBy();
				// Pending users are uploaded only when the local account created them, compared by
				// account id; pending users created by anyone else are skipped.
				if(createdBy != null && 
						(createdBy.getAccountId().equals(Personal.getAccount().getAccountId()))) {

					log.debug("Prepare to upload PENDING user: " + dynamicSpaceUser.getBelmemexName());
					pendingContackts.add(dynamicSpaceUser.getBelmemexName());
				} else {
					log.debug("Skip PENDING user (not created by me): " + dynamicSpaceUser.getBelmemexName());
				}
			}
			log.debug("Remove local account from list of users to upload to CUD: " + Personal.getAccount().getBelmemexName());
			// This runs after every space and removes the local account's own name from the active
			// set only, so the set no longer holds it when the upload starts.
			activeContackts.remove(Personal.getAccount().getBelmemexName());
		}

		// Dropping names that are already synchronized from both sets stops them from being added
		// to CUD a second time.
		List<UserVO> uploaded = BusinessLogicLayerImpl.getInstance().selectSynchronizedUserVOs();
		// remove from contackts to upload contacts that already synchronized
		if(!uploaded.isEmpty()) {
			for(UserVO alreadyUploaded: uploaded) {
				log.debug("Remove already sync user from upload list: " + alreadyUploaded.getGUID());
				activeContackts.remove(alreadyUploaded.getGUID());
				pendingContackts.remove(alreadyUploaded.getGUID());
			}
		}

		// This returns before markFirstUpdate, but synchronizeContactList marks the flag at its
		// own end, so the upload is not attempted again after a successful sync.
		if(activeContackts.size() <= 0 && pendingContackts.size() <= 0) {
			return uploadedContacts;
		}
		if(activeContackts.size() > 0) {
			log.debug("Names to upload to CUD ACTIVE: " + convertSetToString(activeContackts));
            // The second argument is false for active names and true for pending ones.
            uploadedContacts = CUDClientCommunicationService.getInstance().
                    addBelmemexContacts(activeContackts.toArray(new String[activeContackts.size()]), false);
            log.debug("Upload ACTIVE users done.");

		}
		log.debug("Upload ACTIVE users done.");
		if(pendingContackts.size() > 0) {
			log.debug("Names to upload to CUD PENDING: " + convertSetToString(pendingContackts));
            uploadedContacts = CUDClientCommunicationService.getInstance().
                    addBelmemexContacts(pendingContackts.toArray(new String[pendingContackts.size()]), true);
			log.debug("Upload PENDING users done.");
		}

		log.debug("------------------------UPLOAD RESULT START ---------------------");
		for(ContactAdapter contact: uploadedContacts) {
			log.debug("Contact Adapter from CUD: " + contact);
		}
		log.debug("------------------------*******THE END*****----------------------");

		log.debug("Mark first update.");

		// Once the flag is marked, later calls return at the top of this method without uploading.
		BusinessLogicLayerImpl.getInstance().markFirstUpdate();

		return uploadedContacts;
	}
	
	/**
	 * For non-"C" invites matched by CUD contact id, the local GUID is replaced with the CUD
	 * Belmemex name. Matching objects in localUserList are changed in place.
	 */
	private static List<UserVO> updateLocalBelmemexNameForNonBelmemexInvite(List<ContactAdapter> cudContactList, List<UserVO> localUserList) 
	throws Exception {
		for(ContactAdapter contactAdapter: cudContactList) {
			// do for contacts those was added using address 
			if(!"C".equals(contactAdapter.getInviteType())) {
				for(UserVO localUserVO: localUserList) {
					//find correspondent contact that has different belmemex names in local and CUD db
					if(localUserVO.getCudContactId() ==  contactAdapter.getId()) {
						if(contactAdapter.getBelmemexName() != null 
								&& !contactAdapter.getBelmemexName().equals(localUserVO.getGUID())){
							
							log.debug("Update belmemex name for non-belmemex invited user from: " + localUserVO.getGUID() + " to " + contactAdapter.getBelmemexName());
							localUserVO.setGUID(contactAdapter.getBelmemexName());

                            //reset contact version so the CUD contact data is applied on sync
                            localUserVO.setContactVersion(-1L);

						}
					}
				}
			}
		}
		// The caller ignores this return value and relies on the in-place GUID changes.
		return localUserList;
	}
	
	/***
	 * compare local contact list and contact list from the CUD, add difference to local. 
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void synchronizeContactList(List<ContactAdapter> cudContactList) throws Exception {
        // Exceptions from the body are logged and not rethrown. The finally block always tells
        // ContactManager that the member list changed, including on the early return and on
        // failure.
        try {
            log.debug("synchronizeContactList started");
            // Nothing is synchronized until the database layer reports this patch as applied.
            if(!DatabaseLayerImpl.getInstance().isPatch_1_3_0_4_Applied()) {
                return;
            }
            log.debug("Contact List from CUD as input param (size): " + (cudContactList == null ? "NULL" : cudContactList.size()));
            // get CUD contacts, that uploaded from local to CUD
            List<ContactAdapter> uploadedContacts = uploadLocalContactsToCUD();
            log.debug("Contact List from CUD after uploading (size): " + uploadedContacts.size());
            // get local contact list
            List<UserVO> localContactList = BusinessLogicLayerImpl.getInstance().selectAllUserVOs();
            log.debug("Get local user list (size): " + localContactList.size());

            // if nothing uploaded or no uploading was done, get contact list from CUD
            if (cudContactList == null && uploadedContacts.isEmpty()) {
                cudContactList = CUDClientCommunicationService.getInstance().getContactList();
            } else if(cudContactList == null && !uploadedContacts.isEmpty()) {
                cudContactList = uploadedContacts;
            }

            //Iterate over all contacts and find those contact that has different
            //local guid and belmemex name in cud. Update UserVO
            updateLocalBelmemexNameForNonBelmemexInvite(cudContactList, localContactList);

            Map<String, UserVO> localMap = userListToMap(localContactList);
            // This must run before getUniqueBelmemexNames, because it fills in missing Belmemex
            // names that the name set relies on.
            Map<String, ContactAdapter> cudMap = contactListToMap(cudContactList);
            Set<String> uniqueBelmemexNames = getUniqueBelmemexNames(cudContactList, localContactList);

            log.debug("unique belmemex name size: " + uniqueBelmemexNames.size());

            // Each name falls into exactly one case: only in CUD means add, only local means
            // remove, and in both means update when the CUD version is newer.
            for(String belmemexName: uniqueBelmemexNames) {

                UserVO localContact = localMap.get(belmemexName);
                ContactAdapter cudContact = cudMap.get(belmemexName);

                log.debug("Handle user. Belmemex Name: " + belmemexName);

                if(localContact != null && cudContact != null) {
                    log.debug("Candidate for update: " + cudContact);
                    //CUD ID changed: drop the local user so it is re-added from CUD
                    if(localContact.getCudContactId() != cudContact.getId() && localContact.getCudContactId() != -1L) {
                        log.debug("Delete from Contact old user and add new user from CUD, due to CUD ID changed (current Local user): " + localContact);

                        BusinessLogicLayerImpl.getInstance().deleteUserVO(localContact);
                        // Clearing the reference routes this name into the add-from-CUD branch
                        // below.
                        localContact = null;
                    }
                }
                if(localContact == null && cudContact == null) {

                    // The exception is caught by the outer catch, so it ends the whole sync and
                    // not just this contact.
                    throw new IllegalStateException("Local contact and CUD contact are both null");

                } else if(localContact == null && cudContact != null) { // CUD has contact that not locally

                    log.debug("Add new user CUD Contact: " + cudContact);
                    // The new UserVO is handed on together with the CUD ownership flag and invite
                    // status.
                    ControllerFacadeImpl.getInstance().
                            processNotExistedContact(contactAdapterToUserVO(cudContact),
                                    cudContact.isMyContact(), cudContact.getStatus());

                } else if (localContact != null && cudContact == null) { //local has contact that not exist in CUD

                    log.debug("Remove user: " + localContact);
                    //Show Info Message
                    if(InviteStatus.PENDING.getStringIdentifier().equals(localContact.getInviteStatus())) {
                        Notification distinctMessageNotification = new DistinctMessageNotification();
                        distinctMessageNotification.setMessage("User " + localContact.getFullName() + " rejected your request to Contact List");
                        NotificationServer.getInstance().registerNotification(distinctMessageNotification);
                    }
                    removeUser(localContact);

                } else {
                    assert localContact != null && cudContact != null;

                    //try to update locally
                    log.debug("Update local user: " + localContact + " from CUD: " +  cudContact + "; local version: " + localContact.getContactVersion());
                    // The comparison is strict, so CUD version 3 against local version 3 changes
                    // nothing. A local version reset to -1L takes any CUD version of 0 or more.
                    if(cudContact.getVersion() > localContact.getContactVersion()) {
                        // localContact itself is overwritten, so newLocalUserVO is the same
                        // object.
                        UserVO newLocalUserVO = contactAdapterToUserVO(cudContact, localContact);
                        boolean wasUpdate = BusinessLogicLayerImpl.getInstance().updateUserVO(newLocalUserVO);
                        log.debug("Was Updated: " + wasUpdate + " After update local user: " + newLocalUserVO);
                        resendPendingInvitations(newLocalUserVO);
                    }
                }
            }

            // This is also reached when the upload step returned early, so the first-update flag
            // ends up marked after any pass that completes.
            BusinessLogicLayerImpl.getInstance().markFirstUpdate();
        } catch(Exception ex) {
            log.error("SynchronizeContactList failed:", ex);
        } finally{
            ContactManager.getInstance().memberListChanged();
        }

	}

	/**
	 * Collects the pending invitations whose target name equals the contact's info. For each one
	 * it drops invitations whose space or pending user is gone, and queues an InviteTask for the
	 * rest using the contact's CUD profile.
	 */
	private static void resendPendingInvitations(UserVO localUserVO) throws CUDCommunicationException {
		Collection<Invitation> invitatations = PendingInvitaionHelper.getPendingInvitations();
		
		boolean isInvited = false;
		UserInfoAdapter userInfo = null;
		List<Invitation> invitationsToSend = new ArrayList<Invitation>();
				
		String info = localUserVO.getInfo();
		
		log.debug("Resend pending invitation for user: " + localUserVO);
		
		for(Invitation invitation: invitatations) {
			if(invitation.getTargetName().equals(info)) {
				isInvited = true;
				invitationsToSend.add(invitation);
			}
		}
		
		if(isInvited) {
			//send invitation
			try{
				// The profile is fetched once for all matching invitations. If the fetch fails,
				// every invitation is kept for a later sync.
				userInfo = CUDClientCommunicationService.getInstance().getUserProfile(localUserVO.getGUID());
			} catch(Exception ex) {
				log.debug("fail to get user profile from CUD: ", ex);
				return;
			}
			
			for(Invitation invitation: invitationsToSend) {
				IDynamicSpaceAdapter dynamicSpace = SpacesService.getInstance().getDynamicSpaceAdapterById(invitation.getDomainId());
				
				if(dynamicSpace == null) {
					log.debug("No Dynamic space. Remove invitation");
					
					PendingInvitaionHelper.removeInvitation(invitation);
				} else {
					InviteTask inviteTask = new InviteTask(dynamicSpace);
					
					//check if user still in pending state.
					User userInSpace = dynamicSpace.getDynamicSpace().getUserByBelmemexName(info);
					if(userInSpace == null || !userInSpace.isPending()) {
						log.debug("No such pending user in Space. Remove invitation");						
						PendingInvitaionHelper.removeInvitation(invitation);
						continue;
					}
					
					//update belmemexName if it differs from the CUD one and invite type is not Belmemex
					if(!"C".equals(localUserVO.getInviteType())) {
						if(userInSpace.getBelmemexName() != null && !userInSpace.getBelmemexName().equals(userInfo.getUserID())) {
							log.debug("Not belmemex invite, store locally User with belmemex name:" + userInfo.getUserID());
							userInSpace.setBelmemexName(userInfo.getUserID());
							userInSpace.storeLocally();
						}
					}
					
					inviteTask.addUserInvitation(userInfo.getBaseUserInfo());
					
					try{
						// The invitation is removed only when performWork does not throw;
						// otherwise it stays among the pending invitations.
						ThreadPool.getInstance().performWork(inviteTask, BasicWorkerAdapter.class);
						log.debug("Invitation send. Remove old invitation.");
						PendingInvitaionHelper.removeInvitation(invitation);
					} catch (final Exception ex) {
						log.error("checkForInvite 2 ", ex);
					}
				}
				
			}
		}
	}
	
	/**
	 * Delete locally first, then uninvite by GUID, then notify listeners only when a Belmemex id
	 * is set.
	 */
	private static void removeUser(final UserVO localContact) {
		BusinessLogicLayerImpl.getInstance().deleteUserVO(localContact);
		// The GUID may already hold the CUD name written by
		// updateLocalBelmemexNameForNonBelmemexInvite.
		uninviteIfPending(localContact.getGUID());
		if(localContact.getBelmemexId() != null) {
			ContactsConnectionNotificationService.contactListChanged(localContact.getBelmemexId());
		}
	}
	
	/**
	 * Start uninvite procedure like user select in in UI - remove member
	 * @param belmemexName
	 */
	private static void uninviteIfPending(String belmemexName) {
		
		// Uninvites the user in each space where they are pending and were created by the local
		// account. Ownership here is compared by Belmemex name, while the upload step compares
		// account ids.
		Set<IDynamicSpaceAdapter> allDynamicSpaces = SpacesService.getInstance().getAllDynamicSpaces();
		
		List<Member> members = new ArrayList<Member>();
		Member member = null;
		
		for(IDynamicSpaceAdapter adapter: allDynamicSpaces) {

			User userFound = adapter.getDynamicSpace().getUserByBelmemexName(belmemexName);

			if(userFound==null || !userFound.isPending() || userFound.getCreatedBy() == null ||
                    userFound.getCreatedBy().getBelmemexName() == null) {
				continue;
			}
			
			if(!userFound.getCreatedBy().getBelmemexName().equals(Personal.getAccount().getBelmemexName())) {
				continue;
			}
			
			// The user is looked up again in the same space to build the Member.
			member = new Member(adapter.getDynamicSpace().getId(), 
                    adapter.getDynamicSpace().getUserByBelmemexName(belmemexName));
			
			if (member.getUser() != null && member.getUser().isPending()) {

				// One list is reused across spaces, so it is cleared first and each UninviteAction
				// receives exactly this one member.
				members.clear();
				members.add(member);
	
				UninviteAction uninvite = new UninviteAction(members, adapter, true);
				// run() is invoked directly on the calling thread instead of being handed to
				// ThreadPool as the invite tasks are.
				uninvite.run();
			}

		}
	}
}
