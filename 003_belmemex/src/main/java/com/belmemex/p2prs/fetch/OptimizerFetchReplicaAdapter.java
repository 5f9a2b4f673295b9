/*
 * Wraps one shared Optimizer behind synchronized methods and keys each resource by maker code and
 * replica number. Register creates a Resource with a fresh SimpleAlgorithm2 and the value 360. The
 * other methods test, look up or remove by the same key.
 */
package com.belmemex.p2prs.fetch;

import com.belmemex.p2prs.replica.optimization.Optimizer;
import com.belmemex.p2prs.replica.optimization.Resource;
import com.belmemex.p2prs.replica.optimization.SimpleAlgorithm2;

public class OptimizerFetchReplicaAdapter
{
	private Optimizer optymizer = new Optimizer();
	
	private String createKey(String makerCode, long rep)
	{
		// For example, maker code "AB" and rep 7 give the key "AB-7".
		return makerCode + "-" + rep;
	}
	
	public synchronized boolean isReady(String makerCode, long rep)
	{
		String key = createKey(makerCode, rep);
		return optymizer.isReady(key);
	}
	
	public synchronized void Register(String makerCode, long rep)
	{
		String key = createKey(makerCode, rep);
		SimpleAlgorithm2 algorithm = new SimpleAlgorithm2();
		Resource resource = new Resource(key, 360, algorithm);
		optymizer.register(resource);
	}
	
	public synchronized boolean isRegistered(String makerCode, long rep)
	{
		String key = createKey(makerCode, rep);
		return optymizer.isRegistered(key);
	}

	
	public synchronized void unregister(String makerCode, long rep)
	{
		String key = createKey(makerCode, rep);
		optymizer.unregister(key);
	}
	
	public synchronized boolean hasRegistered()
	{
		return optymizer.hasRegistered();
	}
}
