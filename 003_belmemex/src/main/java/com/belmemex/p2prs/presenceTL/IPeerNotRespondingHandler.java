package com.belmemex.p2prs.presenceTL;

/**
 * Interface for handling the situations, when peers are not responding
 */
public interface IPeerNotRespondingHandler {
	
	/**
	 * Method that will be called, whenever some peer will be identified as
	 * "not responding"
	 * 
	 * @param userId is the id of the user (peer), that does not respond
	 */
	public void handleNoResponse(String userId) ;
}
