/*
 * Carries a message from one user to another: the addressee peer id, the sender's user name and a
 * description, plus a random hex key made at construction that serves as both the key and the
 * distinct key. The type starts as NORMAL and changes only through setType. getServiceId routes
 * the notification to UsersNotificationService. The notification auto-deletes and does not
 * auto-run. The sender peer id and delivery time stay null until their setters are called.
 */
package com.belmemex.workplace.services.notification.users;

import com.belmemex.repository.util.UUID;
import com.belmemex.workplace.services.notification.INotification;
import com.belmemex.workplace.services.notification.NotificationType;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.io.Serializable;
import java.util.Date;

public class UsersNotification implements INotification, Serializable {

    private String destinationPeerId;
    private String sourcePeerId;
    private String description;

    private Date deliveryTime;
    private String key;
    
    private String userName;
    
    private NotificationType mType;

    private static final long serialVersionUID = -4005681813760553771L;

    /**
     * Creates a notification with no user name or description, so getMessage appends "null" until
     * setUserName is called.
     */
    public UsersNotification(String destinationPeerId) {
        this(destinationPeerId, null, null);
    }

    public UsersNotification(String destinationPeerId, String userName, String description) {
        this.destinationPeerId = destinationPeerId;
        this.description = description;
        this.userName = userName;
        // Each instance gets a fresh random hex key, so two notifications with identical content
        // still have different keys.
        key = generateKey();
        mType = NotificationType.NORMAL;
    }

    private String generateKey() {
        return UUID.generateUUIDHex();
    }


    public Date getDeliveryTime() {
        return deliveryTime;
    }

    public String getDescription() {
        return description;
    }

    public String getDestinationPeerId() {
        return destinationPeerId;
    }

    public String getKey() {
        return key;
    }

    /**
     * Combines the localized prefix with the sender name, separated by one space.
     */
    public String getMessage() {
		return WorkplacePlugin.getResourceString("UsersNotification.message.from") + " " + userName;
    }

    public String getServiceId() {
        return UsersNotificationService.ID;
    }

    public String getSourcePeerId() {
        return sourcePeerId;
    }

    public boolean isAutoDelete() {
        return true;
    }

    public boolean isAutoRun() {
        return false;
    }

    public void setDeliveryTime(Date deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSourcePeerId(String sourcePeerId) {
        this.sourcePeerId = sourcePeerId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

	public NotificationType getType() {
		return mType;
	}

	public void setType(NotificationType type) {
		this.mType = type;
	}

	/**
	 * Returns the same random key as getKey, so no two instances are ever treated as duplicates of
	 * each other.
	 */
	@Override
	public String getDistinctKey() {
		return key;
	}

	@Override
	public Object getAttach() {
		return null;
	}

 
}
