/*
 * Runs a peer-to-peer contact search over a query-response channel on the transport layer's
 * primary domain. startSearch stamps a new search id and the local account id on the query, then
 * sends it; every peer's processQuery tests the query against its own account and, if it matches,
 * writes back the query filled with that account's details. processResponse passes answers to the
 * registered listeners only while their search id equals the current one, so stopSearch or a new
 * search silences older answers. The service is a lazily created singleton, and shutdown releases
 * the channel.
 */
package com.belmemex.workplace.services.search;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.personal.Account;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.query.IQueryHandler;
import com.belmemex.p2ptl.query.QueryEvent;
import com.belmemex.p2ptl.query.QueryResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Class SearchService allows client - server communication between on
 * collaboration application. Client - is computer on which user start search
 * Server is computer which respond to search query.
 * 
 */

@Deprecated
public class SearchService implements IQueryHandler
{
	private static final Log log = LogService.getLog(SearchService.class);
	/**
	 * The query-response channel is registered under this identifier.
	 */
	private static final String QUERY_RESPONSE_ID = "IQueryHandler<SearchService>";
	private static SearchService singleton;

	public static synchronized SearchService getInstance()
	{
		if (singleton == null)
		{
			singleton = new SearchService();
		}

		return singleton;
	}


	private QueryResponse queryResponse;
	/**
	 * Raw set of IUISearchResultListener instances; adding the same listener again has no effect.
	 */
	private Collection searchResultListeners;

	/**
	 * Null when no search is running; processResponse then drops every response.
	 */
	private String currentSearchId;

	private SearchService()
	{
		log.debug("creating service");

		searchResultListeners = new HashSet();

		// create query-response
		IDomain domain = TransportLayer.getInstance().getPrimaryDomain();
		try
		{
			// This instance is passed in as the handler, so the channel calls processQuery and
			// processResponse on it.
			queryResponse = new QueryResponse(QUERY_RESPONSE_ID, domain, this, true);
		}
		catch (Exception exc)
		{
			log.info("unable to create query-response", exc);
			throw new RuntimeException(exc);
		}

		log.debug("service is created");
	}

	public synchronized void shutdown()
	{
		// unregister from network and close all service's stuffs

		if (queryResponse != null)
		{
			queryResponse.destruct();
		}

		// Clearing the singleton makes the next getInstance build a fresh service with a new
		// channel.
		singleton = null;
	}

	public void addSearchResultListener(IUISearchResultListener listener)
	{
		searchResultListeners.add(listener);
	}

	public void removeSearchResultListener(IUISearchResultListener listener)
	{
		searchResultListeners.remove(listener);
	}

	public void startSearch(SearchData search)
	{
		// The id is set before the query is serialized so that it travels with the query and comes
		// back in each answer.
		currentSearchId = generateSearchId();
		search.setSearchId(currentSearchId);
		search.setAccountId(Personal.getAccount().getAccountId());
		// The payload is the Base64 text from SearchData.toString, and processQuery decodes that
		// same format.
		queryResponse.makeQuery(search.toString().getBytes());

		try
		{
			// A send failure is logged, the search is cleared and the caller gets an exception.
			queryResponse.sendQuery(null);
		}
		catch (Exception e)
		{
			log.info("unable to send multicast query", e);
			currentSearchId = null;
			throw new RuntimeException(e);
		}
	}

	public void stopSearch()
	{
		currentSearchId = null;
	}

	private String generateSearchId()
	{
		// The text of a random double, used only to tell this search's responses from responses to
		// earlier searches.
		return String.valueOf(Math.random());
	}

	private SearchData handleSearchData(SearchData query)
	{
		SearchData result = null;

		Account account = Personal.getAccount();

		if (query.isApplyedToAccount(account))
		{
			result = query;

			// The query object itself is overwritten with the local account's details and returned
			// as the answer, keeping the searchId it arrived with.
			query.setAccountId(account.getAccountId());
			query.setCompany(account.getCompany());
			query.setEmail(account.getEmail());
			query.setFirstName(account.getFirstName());
			query.setFullName(account.getFullName());
			query.setLastName(account.getLastName());
			query.setPeerId(account.getLocalComputer().getPeerId());
		}

		return result;
	}

	@Override
    public void processQuery(QueryEvent query, OutputStream os)
	{
		// The event's string form is decoded as the SearchData that startSearch sent.
		SearchData searchQuery = SearchData.fromString(query.toString());
		searchQuery = handleSearchData(searchQuery);

		// An account that does not match gets no answer at all; a failed write is only logged.
		if (searchQuery != null)
		{
			try
			{
				os.write(searchQuery.toString().getBytes());
			}
			catch (IOException exc)
			{
				log.error("unable to write response", exc);
			}
		}
	}

	@Override
    public void processResponse(QueryEvent respons)
	{
		SearchData searchQuery = SearchData.fromString(respons.toString());

		// Answers to an earlier or stopped search carry another id, or meet a null current id, and
		// are ignored.
		if (searchQuery.getSearchId().equals(currentSearchId))
		{
			SearchEvent evt = new SearchEvent(searchQuery);
			Iterator iter = searchResultListeners.iterator();
			while (iter.hasNext())
			{
				IUISearchResultListener listener = (IUISearchResultListener) iter.next();
				listener.processSearchData(evt);
			}
		}
	}

}
