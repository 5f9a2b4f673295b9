package com.belmemex.workplace.services.invitation;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.workplace.services.notification.Notification;

/**
 * Special Notification when an invitation is declined
 *
 */
public class DeclinedInvitationNotification extends Notification {
	
	private static final long serialVersionUID = -2384025072447877321L;

    private static final Log log = LogService.getLog(DeclinedInvitationNotification.class);	
	
	private String userPeerId = null;
	private String declinerName = null;	  //The peer name who declined the invitation
	private String accountId = null; 	  //The remote personal acccountId
	private String domainId = null;        //The domain-space ID the user was invited.
	private String dsName = null;			//The name of the domain-space 
	private String invitationKey = null;   //The key of the invitation. 
	
	 /** Special Notification when an invitation is declined to inform the remote user
	 * 
	 * @param userPeerId  - user peer ID
	 * @param domainId	 - ID of the domain-space
	 * @param dsName    - name of the domain-space
	 * @param accountId  - user account ID
	 * @param declinerName - The name of the user who declined the invitation
	 * @param invKey - Invitation Key
	 */
	public DeclinedInvitationNotification(String userPeerId, String domainId,String dsName, String accountId, String declinerName, String invKey) {
		super(DeclinedNotificationService.SERVICE_ID, userPeerId);
		this.userPeerId    = userPeerId;
		this.domainId      = domainId; 
		this.dsName        = dsName;
		this.accountId     = accountId;	
		this.invitationKey = invKey;
		this.declinerName = declinerName;
		setAutoRun(true);
		if(log.isDebugEnabled()) {
			log.debug("Sending DeclinedInvitationNotification");
		}
	}

	public String getAccountId() {
		return accountId;
	}

	public String getDomainId() {
		return domainId;
	}

	public String getUserPeerId() {
		return userPeerId;
	}
	public String getInvitationKey() {
		return invitationKey;
	}
	public String getDeclinerName() {
		return declinerName;
	} 
	public String getDsName() {
		return dsName;
	}
}
