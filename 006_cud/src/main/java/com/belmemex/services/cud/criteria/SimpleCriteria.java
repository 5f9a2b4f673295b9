package com.belmemex.services.cud.criteria;

import com.belmemex.cud.client.ISimpleCriteria;

/**
 * Free-text search. The text is kept as given, null included.
 */
public class SimpleCriteria implements ISimpleCriteria{

	private String searchText;

	public SimpleCriteria( String searchText ) {
		this.searchText = searchText;
	}

	public String getSearchText() {
		return searchText;
	}

}
