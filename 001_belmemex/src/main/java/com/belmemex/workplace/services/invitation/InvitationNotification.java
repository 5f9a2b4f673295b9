package com.belmemex.workplace.services.invitation;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.personal.Account;
import com.belmemex.workplace.services.notification.Notification;
import com.belmemex.workplace.ui.WorkplacePlugin;

/**
 * This is a notification that is delivered in the <code>Space Invitation</code> scenario
 * The contents of the notification are
 *  - DS id
 *  - DS name
 *  - Account id and name of the inviter
 * On the receiving peer, this information is used to prompt the user for a
 * response to the invitation and to send that response back to the source peer.
 */

public class InvitationNotification
    extends Notification
{       
    
    /**
     * Construct an invitation notification
     *
     * @param peerId        The destination peer for this notification
     * @param ds            The <code>DynamicSpace</code> object being shared
     * @param myAccount     The sending user's account information
     */
    public InvitationNotification(String peerId, DynamicSpace ds, Account myAccount)
    {
        // Uses the id that InvitationNotificationService.getServiceId returns; that service casts
        // every notification it receives to this class, so the two must stay paired.
        super(InvitationNotificationService.SERVICE_ID, peerId);
        
        accountId = myAccount.getAccountId();
        // The id travels as a string; the receiving peer passes it to getDynamicSpaceAdapterById
        // to check whether it already has this space.
        domainId = ds.getId().toString();
        dsName = ds.getName();
        
       
        // Accumulate the inviter's first and last name, this information will be used
        // to put up the invite dialog on the remote host
        
        String name = "";
        // A name part counts only if it has a non-space character, so "  " is skipped. A first
        // name alone leaves a trailing space, e.g. "Ann ".
        if (   (myAccount.getFirstName() != null)
            && (myAccount.getFirstName().replaceAll(" ", "").length() > 0)) {
            
            name = myAccount.getFirstName() + " ";
        }
        
        if (   (myAccount.getLastName() != null)
            && (myAccount.getLastName().replaceAll(" ", "").length() > 0)) {
            
            name += myAccount.getLastName();
        }
        
        // Fall back to the full name when neither first nor last name is set
        if (name.replaceAll(" ", "").length() == 0) {
            // Reached only when both parts were null or blank; a lone first name such as "Ann " is
            // kept as it is.
            name = myAccount.getFullName();
        }
        
        inviterName = name;
        
        // The arguments are the space name, then the inviter name.
        setMessage(WorkplacePlugin.getResourceString("Notification.invitation.remote", new String [] {dsName, inviterName}));
    }


    /**
     * Set the invitation key
     *
     * @param key   The invitation key
     */
    public void setInvitationKey(String key)
    {
        // The constructor does not set the key, so it stays null until this is called; on accept
        // the receiver hands it to FetchService.
        invitationKey = key;
    }
    
    
    /**
     * Set the name of the invited user
     *
     * @param name   The invited user's name
     */
    public void setTargetName(String name)
    {
        targetName = name;
    }
    
    
    /**
     * Get the invitation key
     *
     * @return The key
     */
    String getInvitationKey()
    {
        return(invitationKey);
    }
    
    /**
     * Get the account id of the inviter
     *
     * @return The account id
     */
    String getAccountId()
    {
        return(accountId);
    }
    
    /**
     * Get the id of the domain being shared
     *
     * @return The domain id
     */
    String getDomainId()
    {
        return(domainId);
    }

    /**
     * Get the domain name of the domain being shared
     *
     * @return The domain name
     */
    String getDsName()
    {
        return(dsName);
    }
    
    /**
     * Get the inviter's full name
     *
     * @return The full name
     */
    String getInviterName()
    {
        return(inviterName);
    }
    
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -2230542095655682407L;
        
    
    /**
     * The invitation key
     */
    private String invitationKey;        // Invitation Key
    
   /**
    * The inviter's account id
    */
    
    private String accountId;           // The inviter's account id
        
    
    /**
     * Domain id of the domain being shared
     */
    
    private String domainId;            // Domain id being shared
    
    
    /** 
     * Domain name of the domain being shared
     */
    
    private String dsName;              // Domain name being shared
    
    
    /**
     * Inviter's full name
     */
    
    private String inviterName;         // The inviter's full name
    
    
    /**
     * Name of the invited user
     */
    
    private String targetName;          // The invited user's name
}
