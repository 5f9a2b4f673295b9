/*
 * Supplies detail objects for a selected row, which the details views turn into key and value
 * rows.
 */
package com.belmemex.workplace.ui.tableviewer;

import java.util.Collection;

public interface IDetailsProvider {
	public Collection<Object> getDetails();
}
