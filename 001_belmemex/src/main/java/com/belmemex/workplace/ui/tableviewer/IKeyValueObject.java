/*
 * A key and value text pair, shown as the two columns of key and value tables.
 */
package com.belmemex.workplace.ui.tableviewer;

public interface IKeyValueObject {
	public String getKey();
	public String getValue();
}
