/*
 * Binds a peer name and handler id to a query endpoint and sends byte messages through it as
 * queries. Endpoints live in a static map keyed only by handler id, so every socket built with the
 * same id shares one endpoint. A socket fetches its endpoint once, at construction, and keeps it.
 */
package com.belmemex.p2ptl.querypipe;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.query.IQueryResponse;
import com.belmemex.p2ptl.query.QueryMessangerEndpointImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PipeSocket {
	private static Log log = LogService.getLog(PipeSocket.class);
	private String  m_peerName;
	private String  m_handlerId;
	private IDomain  m_domain;
	private IQueryResponse m_queryResponse;
	/**
	 * Shared by all instances and guarded by the class lock that getQueryResponse holds; entries
	 * are only added, never removed, in this class.
	 */
	private static Map<String,IQueryResponse> m_queryResponses = new HashMap<String, IQueryResponse>();

	/**
	 * Once an id is cached, later calls return that endpoint and ignore their own domain and wait
	 * flag.
	 */
	public static synchronized IQueryResponse getQueryResponse(String p_handlerName, IDomain p_domain, boolean p_waitAvailability) throws IOException, InterruptedException {
		IQueryResponse queryResponse = m_queryResponses.get(p_handlerName);
		if (queryResponse == null){
			queryResponse = new QueryMessangerEndpointImpl(p_handlerName, p_domain, PipeQueryHandlerImpl.getInstance(p_handlerName), p_waitAvailability);
			m_queryResponses.put(p_handlerName, queryResponse);
		} 
		return queryResponse;
	}

	public PipeSocket(String p_peerName, String p_handlerId, IDomain p_domain, boolean p_waitAvailability) throws QueryPipeException{
		try {
			m_peerName=p_peerName;
			m_handlerId=p_handlerId;
			m_domain=p_domain;
			m_queryResponse = getQueryResponse(m_handlerId, m_domain, p_waitAvailability);
		} catch (Exception ex) {
			throw new QueryPipeException(ex);
		}
	}
	
	public int sendMessage(String p_queryName, byte[] p_bmsg) throws QueryPipeException{
		try {
			log.debug("sendMessage begin");
		     // Locks the shared endpoint so makeQuery and sendQuery from sockets on the same
		     // handler id stay paired. The returned id is the one made here, or -1 when sendQuery
		     // reports failure.
		     synchronized (getQueryResponse()){
		    	int queryId = getQueryResponse().makeQuery(p_bmsg);
		    	boolean success = getQueryResponse().sendQuery(p_queryName, 0L, false);
		    	if (success){
		    		log.debug("sendMessage end");
		    		return queryId;
		    	} else {
		    		log.debug("sendMessage end");
		    		return -1;
		    	}
		     }
		} catch (Exception ex) {
			throw new QueryPipeException(ex);
		}
	}

	private IQueryResponse getQueryResponse() {
		return m_queryResponse;
	}

	public String getPeerName() {
		return m_peerName;
	}

	public String getHandlerId() {
		return m_handlerId;
	}
	
	
}
