/*
 * Holds a single key, set only by package-local construction.
 */
package com.belmemex.workplace.services.notification;

public class DeliveryEvent {
	private String key;
	DeliveryEvent(String distinctKey){
		this.key=distinctKey;
	}
	public String getKey(){
		return key;
	}
}
