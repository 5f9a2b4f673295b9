/*
 * Defines the notification kinds as two fixed serializable instances, NORMAL with value 0 and
 * ERROR with value 1. A private constructor keeps any other value from being created.
 */
package com.belmemex.workplace.services.notification;

import java.io.Serializable;

/** 
 * This class contains the types of notifications  
 **/
public class NotificationType implements Serializable {
	
	private static final long serialVersionUID = 5010062331265333310L;
	
	private final static int sNormalTypeValue = 0;
	private final static int sErrorTypeValue = 1;
	
	public static final NotificationType NORMAL = new NotificationType(sNormalTypeValue);
	public static final NotificationType ERROR = new NotificationType(sErrorTypeValue);
	
	
	private final int mTypeValue;
	
	private NotificationType(int typeValue){
		mTypeValue = typeValue;
	}
	
	protected int getValue(){
		return mTypeValue;
	}

	@Override
    public boolean equals(final Object o){
		if (o instanceof NotificationType) {
        	// Compares by value, so a deserialized copy equals its constant even though it is a
        	// different object.
        	return this.mTypeValue == ((NotificationType)o).getValue();	
		}
		return false;
	}
	
	@Override
    public int hashCode() {
        return mTypeValue;
    }
	
	
}
