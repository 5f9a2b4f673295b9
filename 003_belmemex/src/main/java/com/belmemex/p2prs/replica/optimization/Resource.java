package com.belmemex.p2prs.replica.optimization;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

/**
 * Resource Provide stored information about resource
 * current keepAliveCurrentTime, max keepAliveCurrentTime and algorithm
 * which will be used for calculation of the time
 * when it needed to process source
 * 
 *
 */
public class Resource {

	/**
	 * Counts calls to Optimizer.isReady. keepAliveCurrentTime is the counter value at which the
	 * resource is next ready; both start at 0, so the first call is ready.
	 */
	private static Log log = LogService.getLog(Resource.class);
	private long currentTime; 
	private long keepAliveCurrentTime; 
	private long maxTime;
	private String id;
	
	private Algorithm algorithm;
	
	@SuppressWarnings("unused")
	private Resource() {	
	}
	
	/**
	 * Constructor for Resource Object
	 * @param id Identity of the resource
	 * @param maxTime Max time (in our case turns number) 
	 * 	for calculations of algorithm
	 * @param algorithm Algorithm which need to use for calculating of the time of processing the resource
	 */
	public Resource(String id, long maxTime, Algorithm algorithm){
		// maxTime 0 resets on every call, so every call is ready.
		if(maxTime < 0 )  { throw new IllegalArgumentException("maxTurn cannot be negative"); }
		if(algorithm == null) { throw new IllegalArgumentException("algorithm cannot be null"); }
		if(id == null) 	  { throw new IllegalArgumentException("id cannot be null"); }
		
		this.maxTime = maxTime;
		this.algorithm = algorithm;
		this.id = id;

		log.debug("Creating new resource: " + this.toString());
	}
	
	/**
	 * Method must been invoked if invoked method Optimizer.isReady() 
	 * 
	 */
	public void makeTurn() {
		currentTime++;
		log.debug("Make turn. New value = " + currentTime);
	}
	
	public String getId() { return id; }
	
	/**
	 * 
	 * @return true if currentTime is next time of processing the resource, else false 
	 */
	public boolean isNextTurn() {
		boolean answer = currentTime >= keepAliveCurrentTime;
		log.debug("isNextTurn = " + answer);
		return answer;
	}
	
	/**
	 * Checks if current time have reach maximum
	 * we need to reset current time and max keepAliveCurrentTime = 0
	 */
	public void checkThreshold() {
		// Both are reset to 0 so the next isNextTurn is true.
		if(currentTime >= maxTime) {
			currentTime = keepAliveCurrentTime = 0;
		}
	}

	public void recalculateTurns() {
		// Next ready turn = current + round(f(current)). With SimpleAlgorithm at 4 this gives 8; a
		// result of 0 makes the next call ready again.
		keepAliveCurrentTime = currentTime + Math.round(algorithm.calculate(currentTime));
		log.debug("nextTurn = " + keepAliveCurrentTime);
	}

	@Override
	public String toString() {
		return "(" + id + ", " + maxTime + ", " +
					algorithm.getClass().getSimpleName() + ", " + currentTime + ", " + keepAliveCurrentTime + ")";
	}

}
