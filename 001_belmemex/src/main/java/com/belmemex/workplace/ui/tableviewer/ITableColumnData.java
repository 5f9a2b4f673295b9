/*
 * Describes one table column: its header text, relative width weight and data object attached to
 * the column.
 */
package com.belmemex.workplace.ui.tableviewer;

public interface ITableColumnData {
	public String getName();
	public int getWeight();
	public Object getDataObject();
}
