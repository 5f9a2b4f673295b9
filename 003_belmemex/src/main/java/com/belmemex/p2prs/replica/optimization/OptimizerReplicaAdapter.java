package com.belmemex.p2prs.replica.optimization;

/**
 * Adapter class for better ease work with Optimizer 
 * It provide to caller logical identity Long value instead of String.
 * Additional it limits resources to 360 turns maximum.
 *
 */
public class OptimizerReplicaAdapter {

	private Optimizer optimizer = new Optimizer();
	
	/**
	 * The key depends on order: (5, 12) gives "5-12", which differs from (12, 5).
	 */
	private String createKey(long userId, long correspondentId) {
		return String.valueOf(userId) + "-" + correspondentId;
	}
	
	/**
	 * Notify optimizer as ready to process address book update for userId and correspondentId users
	 * This method decides whether
	 * we can do address book update job for correspondence now
	 * @param userId Used as resource identity
	 * @param correspondentId Used as resource identity too
	 * @return true if optimizer is ready to process address book update job
	 *  for user and correspondent else false
	 */
	public boolean isReady(long userId, long correspondentId) {
		//we will force Adapter to create Resources with 6 * 60 = 360 turns max
		String key = createKey(userId, correspondentId);
		if(!optimizer.isRegistered(key)) {
			// SimpleAlgorithm doubles the wait each time, so calls are ready at counters 0, 1, 2,
			// 4, 8, …, 256. At 360 both counters reset and the cycle starts again.
			Resource r = new Resource(key,6*60,new SimpleAlgorithm());
			optimizer.register(r);
		}
		return optimizer.isReady(key);
	}
	/**
	 * Notify optimizer to remove resource instance from registered at Optimizer Object
	 * @param userId Used as resource identity
	 * @param correspondentId Used as resource identity too
	 */
	public void unregister(long userId, long correspondentId) {
		String key = createKey(userId, correspondentId);
		optimizer.unregister(key);
	}

	public boolean hasRegistered() {
		return optimizer.hasRegistered();
	}
	
}
