/*
 * Adds a lookup of one detail by property and a map from each property to its details.
 */
package com.belmemex.workplace.ui.tableviewer;

import java.util.Collection;
import java.util.Map;

public interface IPropertyDetailsProvider extends IDetailsProvider {
	public String getDetail(Object property);
	public Map<Object, Collection<Object>> getProperyDetails();
}
