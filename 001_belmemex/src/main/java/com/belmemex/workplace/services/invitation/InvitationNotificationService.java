package com.belmemex.workplace.services.invitation;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.models.personal.Account;
import com.belmemex.workplace.BackgroundTask;
import com.belmemex.workplace.services.Personal;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.fetch.TargetFetchService;
import com.belmemex.workplace.services.notification.INotificationService;
import com.belmemex.workplace.services.notification.Notification;
import com.belmemex.workplace.services.notification.NotificationEvent;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.dialog.OkBox;
import com.belmemex.workplace.ui.dialog.YesNoBox;

import org.eclipse.swt.SWT;

/**
 * This is the <code>InvitationNotificationService</code> implementation.
 * This gets notified of invitations received and handles the notification
 */

public class InvitationNotificationService
    implements INotificationService
{	
	/**
	 * InvitationNotification passes this same id to its superclass; processNotification relies on
	 * that pairing when it casts.
	 */
	static final String SERVICE_ID = "INotificationService<InvitationNotificationService>";
	
	private static final Log log = LogService.getLog(InvitationNotificationService.class);
    
    /**
     * Construct an <code>InvitationNotificationService</code>
     */

    public InvitationNotificationService()
    {
    }
    
    /**
     * Get the service id for this service
     *
     * @return The service id
     */
    
    public String getServiceId()
    {
    	return(InvitationNotificationService.SERVICE_ID);
    }
    
    /**
     * Called by the runtime to process a received notification
     *
     * @param event The notification received
     */
    
    public void processNotification(NotificationEvent event) 
    {
        // The received invitation event
        
        InvitationNotification invitation = (InvitationNotification) event.getNotification();
        
        // Create a yes/no dialog asking for permission to join the remote domain
        
        YesNoBox invitePrompt = new YesNoBox();
        
        String inviterName = invitation.getInviterName();
        String dsName = invitation.getDsName();
        String message = WorkplacePlugin.getResourceString("Notification.invitation.text", new String [] {dsName, inviterName});
        
        invitePrompt.setMessage(message);
        invitePrompt.setTitle(WorkplacePlugin.getResourceString("Notification.invitation.title"));
        
        // Read before the dialog opens and captured by whichever background task follows.
        Account account = Personal.getAccount();
        
        // Any result other than SWT.YES is treated as a decline.
        int response = invitePrompt.open();
        
        // If the answer was 'no' decline the request to join
        
        if (response != SWT.YES) {
        	declineInvitation(account, invitation);	
        	return;
        }
        
        // If the DS is already active, tell the user and do not accept again
        
        String thisDomainId = invitation.getDomainId();
        // Checked only after a Yes. When the space is already present, neither an acceptance nor a
        // decline is sent back, and the invitation's auto-delete setting is left unchanged.
        if (SpacesService.getInstance().getDynamicSpaceAdapterById(thisDomainId) != null) {
        	OkBox box = new OkBox();
        	box.setTitle(WorkplacePlugin.getResourceString("Invitation.wrongAccept.title"));
        	box.setMessage(WorkplacePlugin.getResourceString("Invitation.wrongAccept.message"));
        	box.open();
        	return;
        }
        
        // Acknowledge that the user accepted
        
        acceptInvitation(account, invitation);     
    }
    
    /**
     * Called when an invitation arrives, before it is stored and shown. An invitation for a space
     * that is already here, or one whose key was already received (a reminder for an invitation
     * already shown), is dropped. Otherwise the invitation is recorded as received, so that an
     * acceptance can later find it.
     *
     * @param invitation    The received invitation
     * @return true if the invitation is to be stored and shown
     */
    public static boolean preProcessInvitationNotification(InvitationNotification invitation)
    {
        if (SpacesService.getInstance().getDynamicSpaceAdapterById(invitation.getDomainId()) != null) {
            return false;
        }
        
        TargetFetchService fetchService = TargetFetchService.getInstance();
        
        if (fetchService.getInvitationByKey(invitation.getInvitationKey()) != null) {
            return false;
        }
        
        fetchService.targetReceiveInvitation(invitation.getInvitationKey(), invitation.getSourcePeerId(), invitation.getDomainId());
        return true;
    }
    
    /**
     * Send acknowledgement that the user has accepted the invitation
     *
     * @param account       The sending user's account
     * @param invitation    The received invitation
     */
    
    private void acceptInvitation(Account account, InvitationNotification invitation)
    {
        // The worker registers the inviting peer and the peers it knows, lets the FetchService go
        // ahead, and answers with the AcceptedPeerNotification the inviting peer waits for
        
    	try {
    		ThreadPool.getInstance().performWork(new InvitationAcceptWorker(account, invitation), BasicWorkerAdapter.class);
    	} catch (Exception e) {
    		log.error("acceptInvitation()", e);
    	}
    }
    
    /**
     * Send acknowledgement that the user has declined the invitation
     *
     * @param account       The sending user's account
     * @param invitation    The received invitation
     */
    
    private void declineInvitation(Account account, InvitationNotification invitation)
    {
        // Schedule a background task to send the response back
    	
    	BackgroundTask.schedule(new Runnable() {
    		public void run() 
    		{
    			// Accumulate the user's first and last name, this information is shown
                // in the decline message on the inviting host
                
                String name = "";
                // Only null checks here. Unlike the accept path, the string "null" is not
                // filtered, and both names must be non-null to be used.
                if (   (account.getFirstName() != null)
                    && (account.getLastName() != null)) {
                    	
                    name = account.getFirstName() + " " + account.getLastName();
                }       
                                
                if (name.equals("")) {
                    name = account.getFullName();
                } 
                
                // Create a regular notification to put up a popup message on the sending peer
                
                Notification declined = new Notification(invitation.getSourcePeerId());
                
                // Build the message and send the response
                
                String message = WorkplacePlugin.getResourceString("Notification.declined.text", new String [] {name, invitation.getDsName()});
                
                // A plain Notification built with only the peer id. Its message lists the
                // decliner's name, then the space name, the reverse of the order in the invitation
                // texts.
                declined.setMessage(message);
	            // The invitation's auto-delete setting is not changed on this path.
	            NotificationServer.getInstance().send(declined);
    		}
    	});
    }
}
