package com.belmemex.workplace.services.notification;

import com.belmemex.repository.util.UUID;

import java.io.Serializable;
import java.util.Date;

/**
 * This class defines a multiuser notification message.
 *
 */
public class Notification implements INotification, Serializable {
    private static final long serialVersionUID = 9070067445565377710L;

    /**
     * Service id used when no service is given.
     */
    public static final String NO_SERVICE = "NoService";

    /**
     * Id of the service the notification is addressed to
     */
    private String serviceId;

    /**
     * Name of the peer that has sent the notification
     */
    private String sourcePeerId;

    /**
     * Name of the peer that has to receive the notification
     */
    private String destinationPeerId;

    /**
     * The content of the notification message
     */
    private String message = "";
    /**
     * A random UUID hex string generated once per instance; serialized copies keep the same key.
     */
    private String key;
    private boolean isAutoDelete;
    private boolean isAutoRun;
    private Date deliveryTime;

    /**
     * Type of the notification
     */
    private NotificationType mType;

    /**
     * Constructs a notification to be sent to a single addressee peer. Set the default values for
     * isAutoDelete(true) and isAutoRun(false)
     *
     * @param destinationPeerId Id of the addressee neighbor
     */
    public Notification(String destinationPeerId) {
        this(NO_SERVICE, destinationPeerId);
    }

    /**
     * @see Notification#Notification(String)
     */
    public Notification(String serviceId, String destinationPeerId) {
        this.serviceId = serviceId;
        this.destinationPeerId = destinationPeerId;
        // getDistinctKey also returns this key, so by default no two instances count as equal.
        this.key = generateKey();
        this.isAutoDelete = true;
        this.isAutoRun = false;
        // The type defaults to NORMAL. setType accepts null, which the window shows in the
        // non-error color.
        this.mType = NotificationType.NORMAL;
    }

    /**
     * Sets the text data of the notification message.
     *
     * @param msg message text
     */
    public void setMessage(String msg) {
        // Null is accepted; the notification window then shows an empty message.
        this.message = msg;
    }

    /**
     * Sets the source Id of this notification.
     */
    public void setSourcePeerId(String peerId) {
        this.sourcePeerId = peerId;
    }

    /**
     * Gets the source Id of the notification.
     *
     * @return the peer Id.
     */
    public String getSourcePeerId() {
        return this.sourcePeerId;
    }

    /**
     * Gets the destination Id of this notification.
     *
     * @return the peer Id.
     */
    public String getDestinationPeerId() {
        return this.destinationPeerId;
    }

    /**
     * @see INotification#getServiceId()
     */
    @Override
    public String getServiceId() {
        return serviceId;
    }

    /**
     * Gets the content message of the notification.
     *
     * @return the content message.
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Gets the key which is assigned when Notification is instantiated.
     *
     * @return the key.
     */
    public String getKey() {
        return this.key;
    }

    /**
     * Check to see if notification is to be deleted on delivery
     *
     * @return - true if delete-on-delivery is enabled
     */
    public boolean isAutoDelete() {
        return this.isAutoDelete;
    }

    /**
     * Sets flag indicating whether the notification is to be deleted on delivery
     *
     * @param delete - true to enable delete-on-delivery, false to disable
     */
    public void setAutoDelete(boolean delete) {
        this.isAutoDelete = delete;
    }

    /**
     * Check to see if notification is to run on delivery
     *
     * @return - true if run-on-delivery is enabled
     */
    @Override
    public boolean isAutoRun() {
        return this.isAutoRun;
    }

    /**
     * Sets flag indicating whether the notification is to run on delivery
     *
     * @param isAutoRun - true to enable run-on-delivery, false to disable
     */
    public void setAutoRun(boolean isAutoRun) {
        this.isAutoRun = isAutoRun;
    }

    /**
     * Generates the key which locally identifies the Notification.
     */
    private String generateKey() {
        return UUID.generateUUIDHex();
    }

    /**
     * Gets time of message delivery
     *
     * @return the date/time object that represents the message delivery time
     */
    public Date getDeliveryTime() {
        return this.deliveryTime;
    }

    /**
     * Sets time of message delivery
     *
     * @param date - date/time object that represents the message delivery time
     */
    public void setDeliveryTime(Date date) {
        this.deliveryTime = date;
    }

    public NotificationType getType() {
        return mType;
    }

    public void setType(NotificationType type) {
        mType = type;
    }

    /**
     * Returns the unique key, so notifications are never grouped unless a subclass overrides this.
     */
    public String getDistinctKey() {
        return key;
    }

    /**
     * Plain notifications carry no attach object.
     */
    public Object getAttach() {
        return null;
    }
}
