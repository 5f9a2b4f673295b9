package com.belmemex.workplace.services.notification;

/**
 * Interface for Delivery Listeners who are interested in updates about notification delivery. 
 */
public interface IDeliveryListener {

	/**
	 * Handle Delivery Event.
	 * @param event
	 */
	public void processDelivery(DeliveryEvent event);
}
