/*
 * Lists the start delays a conference can be scheduled with, each carrying its number of minutes.
 * Captions for display are read from the CPConference resource bundle. toString returns the
 * caption, so getValues yields captions in declaration order (a position in that array equals the
 * constant's ordinal), and getStringValue maps a minute count back to its caption.
 */
package com.belmemex.workplace.ui.event.conference;

import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;

public enum ConferenceDelay {
	
	/**
	 * Values are minutes; IMMEDIATELY is 0, which matches the delay a Conference gets when none is
	 * passed.
	 */
	IMMEDIATELY(0),
	IN_5_MINUTES(5),
	IN_15_MINUTES(15);
	
	private final static String DELAY_IMMEDIATELY_OPTION = "cpconference.delay.immediately.option";
	
	private final static String DELAY_5_MINUTES_OPTION = "cpconference.delay.5_minutes.option";
	
	private final static String DELAY_15_MINUTES_OPTION = "cpconference.delay.15_minutes.option";
	
	final int value;
	
	private static final IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter("com.belmemex.workplace.ui.event.conference.CPConference");
	
	ConferenceDelay(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public String getCaption() {
		// Every constant has a case below, so this empty default is only returned if a new
		// constant is added without one.
		String bundleValue = "";
		switch(this) {
			case IMMEDIATELY:
				bundleValue = propertyGetter.getBundleProperty(DELAY_IMMEDIATELY_OPTION);
				break;	
			case IN_5_MINUTES:
				bundleValue = propertyGetter.getBundleProperty(DELAY_5_MINUTES_OPTION);
				break;
			case IN_15_MINUTES:
				bundleValue = propertyGetter.getBundleProperty(DELAY_15_MINUTES_OPTION);
				break;
		}
		
		return bundleValue;
	}
	
	public String toString() {
		return getCaption();
	}
	
	/**
	 * Linear search by minutes: 15 returns the IN_15_MINUTES caption, while an unlisted value such
	 * as 10 falls through and returns an empty string.
	 */
	public static String getStringValue(int value) {
		for (ConferenceDelay delay : ConferenceDelay.values())
			if (delay.value == value)
				return delay.toString();
		return "";
	}
	
	public static String[] getValues() {
		String[] values = new String[ConferenceDelay.values().length];
		int index = 0;
		for (ConferenceDelay delay : ConferenceDelay.values()) {
			values[index] = delay.toString();
			index++;
		}

		return values;
	}
	
}
