package com.belmemex.workplace.services.invitation;

import com.belmemex.workplace.services.notification.Notification;
import com.belmemex.workplace.ui.WorkplacePlugin;

public class PrepareFailedNotification extends Notification {

	private static final long serialVersionUID = 3696686463904307734L;
    
    private String invitationKey;

    /**
     * Constructor.
     * @param accept Accepted notification, which preparation failed.
     * @param fullName Full name of peer, who accepts the invitation.
     */
    public PrepareFailedNotification(AcceptedNotification accept, String fullName) {
    	// The SERVICE_ID routes this notification to PrepareFailedNotificationService. The peer id
    	// passed on is the accepted notification's source peer.
    	super(PrepareFailedNotificationService.SERVICE_ID, accept.getSourcePeerId());
        // The invitation key is kept so the receiver can discard the failed invitation.
        invitationKey = accept.getInvitationKey();
		this.setMessage(WorkplacePlugin.getResourceString(
				"Notification.packetFailed.text", 
				new String[] { fullName }));
        setAutoRun(true);
    }
    
    /**
     * Get Invitation Key.
     * @return Invitation key.
     */
    public String getInvitationKey() {
    	return invitationKey;
    }
}
