/*
 * Holds one table column's data object, header name and relative width weight, all set only in the
 * constructor and read through getters.
 */
package com.belmemex.workplace.ui.tableviewer;

public class TableColumnData implements ITableColumnData {

	private Object data;
	private String name;
	private int weight;

	public TableColumnData(Object data, String name, int weight) {
		this.data = data;
		this.name = name;
		this.weight = weight;
	}

	public Object getDataObject() {
		return data;
	}

	public String getName() {
		return name;
	}

	public int getWeight() {
		return weight;
	}

}
