package com.belmemex.workplace.services.invitation;

import com.belmemex.workplace.services.notification.Notification;
import com.belmemex.workplace.ui.WorkplacePlugin;

/**
 * 
 *  Notification sent as response to accepted invitations
 *
 */
public class AcceptedNotification extends Notification {
	private static final long serialVersionUID = -2384025072447877442L;
	
	/**
	 * Which invitation is accepted?
	 */
	private String invitationKey = null;
	/**
	 * Accepted invitation sent from this user 
	 */
	private String accountId = null;
	/**
	 * Name of the useraccount 
	 */
	private String fullName = null;
	/**
	 * Name of the workspace
	 */
	private String dsName = null;
	
	/**
	 * This constructor has been called by the receiver side
	 * @param n			The original Invitation Notification
	 * @param accountId	The (local) accountId that The user wants to tell to use this shared workspace
	 * @param fullName  The full name of the account  
	 * @param dsName    Not used; the workspace name is taken from the invitation
	 */
	public AcceptedNotification(InvitationNotification n, String accountId, String fullName, String dsName) {
		super(AcceptedNotificationService.SERVICE_ID, n.getSourcePeerId());
		this.invitationKey = n.getInvitationKey();
		this.accountId = accountId;
		this.fullName = fullName;
		this.dsName = n.getDsName(); //as provided by invitation sender
		setMessage(WorkplacePlugin.getResourceString("Notification.accepted.text", new String[]{fullName, n.getDsName()}));
		setAutoRun(true);
	}
	/**
	 * @return the invitationKey
	 */
	public String getInvitationKey() {
		return invitationKey;
	}

	/**
	 * @return the (own personal) accountId
	 */
	public String getAccountId() {
		return accountId;
	}
	
	/**
	 * @return the full name of the account
	 */
	public String getFullName() {
		return fullName;
	}

	/**
	 * @return the domainSpace name
	 */
	public String getDsName() {
		return dsName;
	}

}
