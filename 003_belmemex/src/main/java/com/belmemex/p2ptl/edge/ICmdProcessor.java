package com.belmemex.p2ptl.edge;

/**
 * This interface acts as interface for processing commands
 * which user's created. I.e. this is an interface for command
 * line. 
 * Operations MUST be executed withing domain that is now in context.
 */
public interface ICmdProcessor {
	/**
	 * This method starts processor loop. It is infinite loop
	 * which is needed to wait enters from User. 
	 * @param superEdge SuperEdge
	 */
	void start(ISuperEdge superEdge);
	/**
	 * This method stops processing of commands.
	 */
	void stop();
}
