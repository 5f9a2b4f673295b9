package com.belmemex.workplace.services.notification;

import com.belmemex.database.Personal;

/**
 * Notification that is meant to be delivered locally
 *
 */
public class LocalNotification extends Notification {
    private static final long serialVersionUID = 4448898111077084641L;

    /**
     * Constructor. Creates new Local Notification.
     */
    public LocalNotification() {
        this(NO_SERVICE);
    }

    /**
     * @see Notification#Notification(String, String)
     */
    public LocalNotification(String serviceId) {
        // The destination is this computer's own peer id, so the notification is addressed
        // locally.
        super(serviceId, Personal.getComputer().getPeerId());
    }
}
