package com.belmemex.workplace.ui.event.dashboard;

import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;

/**
 * Task start date criteria
 */
public enum TaskStartDateFilterCriteria {
	/**
	 * Shows all tasks
	 */
	ALL(0),

	/**
	 * Shows tasks that start today
	 */
	TODAY(1),

	/**
	 * Shows tasks that start tomorrow
	 */
	TOMORROW(2);

	/**
	 * The values 0, 1 and 2 match the declaration order.
	 */
	final int value;
	private static final IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter(
			"com.belmemex.workplace.ui.event.dashboard.PersonalDashboard");

	private TaskStartDateFilterCriteria(int value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns an edit box friendly caption for this type.
	 * 
	 * @return {@link String} caption for UI
	 */
	public String getCaption() {
		String caption = "";
		switch (this) {
		case ALL:
			caption = propertyGetter
					.getBundleProperty("dashboard.task.filter.startDate.combo.all.text");
			break;

		case TODAY:
			caption = propertyGetter
					.getBundleProperty("dashboard.task.filter.startDate.combo.today.text");
			break;

		case TOMORROW:
			caption = propertyGetter
					.getBundleProperty("dashboard.task.filter.startDate.combo.tomorrow.text");
			break;
		}

		return caption;
	}

	/**
	 * Returns descriptive caption for this enumeration
	 */
	public String toString() {
		// getValues depends on this returning the translated caption.
		return getCaption();
	}

	/**
	 * Returns a combo item values that has been translated into the user's
	 * language
	 * 
	 * @return object combo values
	 */
	public static String[] getValues() {
		// Captions come out in declaration order, so an index into the array matches getValue.
		// split drops the empty entry after the last comma.
		String[] values = null;
		StringBuffer buf = new StringBuffer();
		for (TaskStartDateFilterCriteria type : values()) {
			buf.append(type.toString());
			buf.append(",");
		}
		values = buf.toString().split(",");

		return values;

	}
}
