/*
 * Callback contract for search results; SearchService passes each response that matches the
 * current search to processSearchData.
 */
package com.belmemex.workplace.services.search;

public interface IUISearchResultListener
{
	public void processSearchData(SearchEvent query);
	
	public void setStatus(String status);
	
	public void setButton(String status);
	
	public void setSearch(boolean bSearch);
	
	public boolean isDisposed();
	
	public void setCurrentSearchId(long id);
}
