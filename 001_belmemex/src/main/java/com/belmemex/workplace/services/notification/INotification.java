package com.belmemex.workplace.services.notification;

import java.util.Date;

/**
 * This interface defines a multiuser notification message.
 *
 */
public interface INotification {
    /**
     * Sets source peer id for this notification
     *
     * @param sourcePeerId peer ID to put
     */
    void setSourcePeerId(String sourcePeerId);

    /**
     * Gets source peer id for this notification
     *
     * @return source peerId
     */
    String getSourcePeerId();

    /**
     * Gets destination peer id for this notification
     *
     * @return destination peer id
     */
    String getDestinationPeerId();

    /**
     * Gets destination service id for this notification
     *
     * @return service id
     */
    String getServiceId();

    /**
     * Gets notification message
     *
     * @return message text
     */
    String getMessage();

    /**
     * Gets unique key of notification
     *
     * @return String key
     */
    String getKey();

    /**
     * Returns true if set to be deleted on delivery
     *
     * @return <tt>true</tt> if delivery delete enabled <tt>false</tt> otherwise
     */
    boolean isAutoDelete();

    /**
     * Returns true if set to run on delivery
     *
     * @return true if run on delivery enabled
     */
    boolean isAutoRun();

    /**
     * Gets delivery time
     *
     * @return notification delivery time
     */
    Date getDeliveryTime();

    /**
     * Sets delivery time
     *
     * @param deliveryTime new delivery time
     */
    void setDeliveryTime(Date deliveryTime);

    /**
     * Gets notification type
     *
     * @return notification type
     */
    NotificationType getType();

    /**
     * Sets notification type
     *
     * @param type new notification type
     */
    void setType(NotificationType type);

    /**
     * Returns the distinct key for a notification. Notifications with the same distinct key are considered equal. Such
     * a distinct key may for example be the infoPackage or task ID.
     *
     * @return distinct key
     */
    public String getDistinctKey();

    /**
     * Returns an attach object for this notification that may be everything needed to perform an action based on this
     * notification or <tt>null</tt> if there is no attach object.
     *
     * @return attach object for this notification or <tt>null</tt>
     */
    public abstract Object getAttach();
}
