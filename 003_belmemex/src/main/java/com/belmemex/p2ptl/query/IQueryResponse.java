package com.belmemex.p2ptl.query;

import java.io.InputStream;

/**
 * TL query responder interface
 * 
 */
public interface IQueryResponse {

	/**
	 * Call this when you want to re-enabled the server.
	 */	
	public void resume();
	
	/**
	 * Call this when you want to disable the server.
	 */	
	public void suspend();

	/**
	 * Add query data. 
	 * 
	 * @param query the query to append
     * @return the byte total length where the data is saved
	 */
	public int makeQuery(byte[] query);
	
	/**
	 * Add query data. 
	 * 
	 * @param query the query to append
	 * @return the byte total length where the data is saved
	 */
	public int makeQuery(InputStream query);

	/**
	 * Send the query with the default expire implementation
	 * 
	 * @param domainId the peers domain to address the request to 
	 * @return true if was searched
	 */
	public boolean sendQuery(String domainId) throws Exception;

	/**
	 * Send the query with an expire implementation
	 * 
	 * @param domainId the peers domain to address the request to
	 * @param beaconWait the time interval in millis between beacons
	 * @return true if was searched
	 */
	public boolean sendQuery(String domainId, long beaconWait) throws Exception;
	
	/**
	 * Send the query using existing peers from the cache, or ask for new ones.
	 * 
     * @param domainId the peers domain to address the request to 
	 * @param beaconWait the time interval in millis between pipe refresh in cache
	 * @param checkCache true use existing peers from cache, otherwise issue new peer discover
	 * @return true if the pipes were requested caching
	 */
	public boolean sendQuery(String domainId, long beaconWait, boolean checkCache) throws Exception;

	/**
	 * Enable/disable presence.
     * 
	 * @param keepCache true to enable
	 */
	public void enablePresence(boolean keepCache);
	
	/**
	 * Enable/disable the resolver call back mechanism.
	 * 
	 * @param enable true enable resolver service call back
	 */
	public void enableCallback(boolean enable);	
}
