package com.belmemex.p2prs.replica.optimization;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

/**
 * Simple algorithm which perform y = x / 2 calculation. 
 * It just not process max keepAliveCurrentTime argument.
 */
public class SimpleAlgorithm2 implements Algorithm {

	private static Log log = LogService.getLog(SimpleAlgorithm.class);

	@Override
	public double calculate(double input) {
		// For example, 4 gives 2, so the next turn is at 6.
		double y = input/2;
		log.debug("y = " + y);
		return y;
	}
	
}
