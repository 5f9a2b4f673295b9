/*
 * Wraps one SearchData result that SearchService hands to listeners.
 */
package com.belmemex.workplace.services.search;

public class SearchEvent
{
	private SearchData search;

	SearchEvent(SearchData search)
	{
		this.search = search;
	}

	public SearchData getSearch()
	{
		return search;
	}
}
