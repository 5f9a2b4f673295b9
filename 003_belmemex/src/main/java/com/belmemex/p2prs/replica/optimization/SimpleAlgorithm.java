package com.belmemex.p2prs.replica.optimization;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

/**
 * Simple algorithm which perform y = x calculation. 
 * It just not process max keepAliveCurrentTime argument.
 */
public class SimpleAlgorithm implements Algorithm {

	private static Log log = LogService.getLog(SimpleAlgorithm.class);

	/**
	 * The next turn is twice the current counter, for example 4 to 8.
	 */
	public double calculate(double nextKeepAliveTime) {
		double y = nextKeepAliveTime;
		
		log.debug("y = " + y);
		return y;
	}
	
}
