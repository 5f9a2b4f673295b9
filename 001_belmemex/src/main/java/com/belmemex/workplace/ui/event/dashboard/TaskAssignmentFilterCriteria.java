package com.belmemex.workplace.ui.event.dashboard;

import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;

/**
 * The criteria to apply to a task assignment filter.
 * @see TaskAssignmentFilter
 */
public enum TaskAssignmentFilterCriteria {

	// Tasks either assigned to or created by the current account.
	ALL( 0),

	// The filter is based on 'assigned to' data.
	ASSIGNED_TO_ME( 1),
	
	// The filter is based on 'created by' data.
	CREATED_BY_ME( 2);
	
	// The numeric value of this enumerated instance.
	final int value;
	
	// The bundle properties helper class. 
    private static final IBundlePropertiesGetter propertyGetter = 
    	new DefaultBundlePropertiesGetter("com.belmemex.workplace.ui.event.dashboard.PersonalDashboard");

	/**
	 * The values follow declaration order: 0, 1, 2.
	 */
	TaskAssignmentFilterCriteria( int value) {
		this.value = value;
	}
	
	/**
	 * Get the numeric value.
	 * @return The value.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Get the caption of this enumerated instance.
	 * @return The caption.
	 */
	public String getCaption() {
		
		// The switch covers every constant, so the caption is always whatever the bundle returns
		// for that key.
		String caption = "";
		switch (this) {
		
			case ALL:
				caption = propertyGetter.getBundleProperty(
						"dashboard.task.filter.assignment.combo.all.text");
				break;
			case ASSIGNED_TO_ME:
				caption = propertyGetter.getBundleProperty(
						"dashboard.task.filter.assignment.combo.assignedToMe.text");
				break;
			case CREATED_BY_ME:
				caption = propertyGetter.getBundleProperty(
						"dashboard.task.filter.assignment.combo.createdByMe.text");
				break;
		}
		
		return caption;
	}
	
	/**
	 * Returning the localized caption is what viewers and getValues display.
	 */
	public String toString() {
		return getCaption();
	}

	/**
	 * Get the caption of all available enumerated instances.
	 * @return The array of captions, in declaration order.
	 */
	public static String[] getValues() {
		
		// Captions are joined with a trailing comma and split back. "A,B,C," gives {A, B, C}
		// because split drops the trailing empty string.
		StringBuffer values = new StringBuffer();
		for ( TaskAssignmentFilterCriteria next : TaskAssignmentFilterCriteria.values()) {
			values.append(next.toString());
			values.append(",");
		}
		
		return values.toString().split(",");
	}
}
