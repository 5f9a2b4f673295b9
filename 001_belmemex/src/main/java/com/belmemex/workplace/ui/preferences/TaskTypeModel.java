package com.belmemex.workplace.ui.preferences;

import com.belmemex.workplace.util.UIPropertiesHelper;

/**
 * This enumeration represent the type of task that can be creates. 
 *
 */
public enum TaskTypeModel {

	/**
	 * The tasks are created with an all day duration.
	 */
        ALL_DAY_TASK(UIPropertiesHelper.getProperty("preference.task.group.type.radio.allDay.text")),
	/**
	 * The task are created with a day duration where time is relevant.
	 */
	TIME_DAY_TASK(UIPropertiesHelper.getProperty("preference.task.group.type.radio.timeDay.text"));

	/**
	 * The type description.
	 */
	private String description;
	
	/**
	 * This method return the description that belongs to the type.
	 * @return The description of the type.
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * This constructor receives the description of the type.
	 * @param desc The description of the type.
	 */
	private TaskTypeModel(String desc) {
		// Descriptions are read once when the enum is initialized. Declaration order gives the
		// radio index saved under ui.task.defaults.type, so reordering constants changes what
		// saved values mean.
		this.description = desc;
	}
}
