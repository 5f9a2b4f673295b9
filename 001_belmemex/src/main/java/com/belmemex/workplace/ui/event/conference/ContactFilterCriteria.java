/*
 * Lists the contact filter choices shown to the user and reads their captions from the same
 * CPConference bundle the delay options use. Each choice carries a number, but ContactFilter
 * switches on the constant itself, so that number does not decide which rows pass. toString
 * returns the caption, so getValues yields captions in declaration order and a position in that
 * array is the constant's ordinal.
 */
package com.belmemex.workplace.ui.event.conference;

import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;

public enum ContactFilterCriteria {
	
	ALL(0),
	BELMEMEX_CONTACTS(1),
	/**
	 * These numbers differ from Contact's type codes: MOBILE_PHONES is 3 while
	 * Contact.MOBILE_PHONE is 2, so getValue cannot be compared with Contact.getType.
	 */
	MOBILE_PHONES(3),
	HOME_PHONES(4),
	OFFICE_PHONES(5);
	
	private final static String ALL_OPTION = "cpconference.filter.all.option";
	
	private final static String BELMEMEX_CONTACTS_OPTION = "cpconference.filter.belmemex_contacts.option";
	
	private final static String MOBILE_PHONES_OPTION = "cpconference.filter.mobile_phones.option";
	
	private final static String HOME_PHONES_OPTION = "cpconference.filter.home_phones.option";
	
	private final static String OFFICE_PHONES_OPTION = "cpconference.filter.office_phones.option";
	
	final int value;
	
	private static final IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter("com.belmemex.workplace.ui.event.conference.CPConference");
	
	ContactFilterCriteria(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public String getCaption() {
		// Every constant has a case below, so the empty string is returned only for a constant
		// added without one.
		String bundleValue = "";
		switch(this) {
			case ALL:
				bundleValue = propertyGetter.getBundleProperty(ALL_OPTION);
				break;
			case BELMEMEX_CONTACTS:
				bundleValue = propertyGetter.getBundleProperty(BELMEMEX_CONTACTS_OPTION);
				break;
			case MOBILE_PHONES:
				bundleValue = propertyGetter.getBundleProperty(MOBILE_PHONES_OPTION);
				break;
			case HOME_PHONES:
				bundleValue = propertyGetter.getBundleProperty(HOME_PHONES_OPTION);
				break;
			case OFFICE_PHONES:
				bundleValue = propertyGetter.getBundleProperty(OFFICE_PHONES_OPTION);
				break;
		}
		
		return bundleValue;
	}
	
	public String toString() {
		return getCaption();
	}
	
	public static String[] getValues() {
		String[] values = new String[ContactFilterCriteria.values().length];
		int index = 0;
		for (ContactFilterCriteria criteria : ContactFilterCriteria.values()) {
			values[index] = criteria.toString();
			index++;
		}

		return values;
	}
}
