package com.belmemex.workplace.ui.preferences;

/**
 * This enumeration represents each one of the items that are used in the start
 * time round up combo.
 *
 */
public enum TaskRoundUpModel {


	/**
	 * Represents 15 minutes.
	 */
	MINUTES_15(15),
	/**
	 * Represents 30 minutes.
	 */
	MINUTES_30(30),
	/**
	 * Represents 60 minutes.
	 */
	MINUTES_60(60);

	/**
	 * Number of minutes.
	 */
	private int minutes;

	/**
	 * This method returns the number of minutes configured for the enum type.
	 *
	 * @return The number of minutes that belongs to the type.
	 */
	public int getMinutes() {
		return this.minutes;
	}

	/**
	 * This constructor receives the number of minutes that belongs to the enum
	 * type.
	 *
	 * @param amountMinutes
	 *            The number of minutes.
	 */
	private TaskRoundUpModel(int amountMinutes) {
		// Declaration order fixes the combo index stored as the round-up preference, so reordering
		// or inserting constants changes what saved values mean.
		this.minutes = amountMinutes;
	}
}
