package com.belmemex.p2prs.replica.optimization;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

/**
 * Algorithm which based on parabola formula, and limits maximum
 * turns number to 5 in next BREAKPOINT point of 
 * time/address books keepAliveCurrentTime number. BREAKPOINT is constant equals to sqrt(500)
 * 
 * WARNING: It does not check what maxTurn of Resource is enough big...
 * 
 *
 */
public class ParabolaAlgorithm implements Algorithm {
	
	private static Log log = LogService.getLog(ParabolaAlgorithm.class);
	/**
	 * sqrt(500) ≈ 22.36, where x²/100 reaches 5, so the curve meets the cap without a jump.
	 */
	private static final double BREAKPOINT = Math.sqrt(500);
	
	public double calculate(double keepAliveCurrentTime) {
		double y = 0;
		
		if(keepAliveCurrentTime > BREAKPOINT) {
			y = 5;
		} else {
			// For example, 10 gives 1 and 20 gives 4. Below 8 the result rounds to 0 in Resource,
			// so every call is ready.
			y = Math.pow(keepAliveCurrentTime, 2)/100;
		}
		
		log.debug("y = " + y);
		return y;
	}
}
