/*
 * Callback interface: implementers receive a SearchEvent through processSearchData.
 */
package com.belmemex.workplace.services.search;

public interface ISearchResultListener {
	public void processSearchData(SearchEvent searchEvent);
}
