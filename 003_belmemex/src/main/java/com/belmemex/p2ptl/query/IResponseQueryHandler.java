package com.belmemex.p2ptl.query;

/**
 * Interface provide access to receive query response handlers for the
 * service manager object
 */
public interface IResponseQueryHandler{

	
	/**
	 * Process a query event
	 * 
	 * @param msg provide information about the query to be processed
	 */
	public int processQuery(BinaryQueryResponseMsg msg);

	/**
	 * Process query responses from peer nodes
	 * 
	 * @param msg the responses to the query
	 */
	public void processResponse(BinaryQueryResponseMsg msg);
	
}
