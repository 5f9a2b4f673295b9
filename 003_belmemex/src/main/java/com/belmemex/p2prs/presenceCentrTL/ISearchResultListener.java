package com.belmemex.p2prs.presenceCentrTL;

public interface ISearchResultListener
{
	/**
	 * Recieves the results of asynchronious search
	 *
	 * @param requestID - ID of search request, maybe used for detecting search results type
	 * @param results - IPresencepeerInfo [] array with serch results
	 */
	void searchResultsReturned(long requestID, IPresencePeerInfo [] results);
}
// END
