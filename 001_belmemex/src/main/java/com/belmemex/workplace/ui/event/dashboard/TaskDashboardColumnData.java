package com.belmemex.workplace.ui.event.dashboard;

import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;

import org.eclipse.swt.SWT;

/**
 * Enumeration that simply represents the task dashboard's columns and
 * corresponding configurations, such as column weight, name and alignment.
 */
public enum TaskDashboardColumnData {

	/**
	 * The weights add up to 100 and are used as percentages of the table width. Declaration order
	 * sets the column order.
	 */
	DUE_DATE("dashboard.task.table.column.dueDate.title", 13, SWT.LEFT), SUBJECT(
			"dashboard.task.table.column.subject.title", 36, SWT.LEFT), WORKSPACE(
			"dashboard.task.table.column.workspace.title", 31, SWT.LEFT), PRIORITY(
			"dashboard.task.table.column.priority.title", 11, SWT.LEFT), PROGRESS(
			"dashboard.task.table.column.progress.title", 9, SWT.RIGHT);

	/**
	 * column weight for this data
	 */
	private int weight;

	/**
	 * Column name
	 */
	private String name;

	/**
	 * Column alignment
	 */
	private int alignment;

	/**
	 * Returns the weight of this column
	 * 
	 * @return
	 */
	public int getWeight() {
		return weight;
	}

	/**
	 * Returns {@link TableColumn} name
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the alignment. As an {@link TableColumn} property the alignment
	 * can be used for aligning the column header and/or the column data (all
	 * cells).
	 */
	public int getAlignment() {
		return alignment;
	}

	/**
	 * The name is resolved once, when the enum is initialized, so a later change in the bundle's
	 * language does not rename the columns.
	 */
	private TaskDashboardColumnData(String key, int weight, int alignment) {
		this.weight = weight;

		// Retrieve the property with the key that has been passed
		// from the PersonalDashboard property file
		name = getNameByKey(key);

		this.alignment = alignment;
	}

	private String getNameByKey(String key) {
		// This is the same bundle that TaskDashboard uses for its own texts.
		IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter(
				"com.belmemex.workplace.ui.event.dashboard.PersonalDashboard");

		return propertyGetter.getBundleProperty(key);
	}
}
