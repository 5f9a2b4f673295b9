package com.belmemex.p2ptl.edge;

import java.util.HashMap;

/**
 * Supplemental declaration of users's interface to SuperEdge.
 */
public interface ISuperEdge {
	/**
	 * This method starts the network node. 
	 * @return - exit code. Non-zero value means that 
	 * exception has been arisen. I use hashCode() of error 
	 * throw(exception class) as exit code. It is means that 
	 * we can get cause of error by analyze of exit code and
	 * corresponding log messages.
	 * Zero to said that execution went OK.
	 */
	int start();
	/**
	 * User must have access to domains is was found by Network node.
	 * This HashMap describes domains with instances of IDomain as 
	 * values and domains' names as keys.
	 */
	HashMap getDomains();
}
