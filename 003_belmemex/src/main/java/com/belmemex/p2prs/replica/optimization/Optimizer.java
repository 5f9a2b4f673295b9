package com.belmemex.p2prs.replica.optimization;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.util.HashMap;
import java.util.Map;

/**
 * Optimizer which is responsible for correct
 * processing of some resource enough frequently
 * and with less as much less resources as possible 
 *
 */
public class Optimizer {
	
	private static Log log = LogService.getLog(Optimizer.class);
	/**
	 * Keyed by resource id. register rejects null, so a present key always maps to a non-null
	 * Resource.
	 */
	private Map<String, Resource> resources =  new HashMap<String, Resource>();
	
	public Optimizer() {
		log.debug("Creating of Optimizer");
	}

	public boolean isRegistered(String id) {
		Resource r = resources.get(id);
		if(r != null) {
			return true; 
		}
		return false;
	}
	
	/**
	 * Register new resource at the Optimizer
	 * @param r Resource which may been recognized by Optimizer
	 * @throws IllegalArgumentException if r is null
	 */
	public void register(Resource r) {
		if(r== null) { throw new IllegalArgumentException("Resource cannot be null"); }
		// A resource with the same id replaces the earlier one and its counters are lost.
		resources.put(r.getId(), r);
		log.debug("Registering resource: " + r + ". Registered total: " + resources.size());
		log.info("R: " + r + " - " + this);
	}
	
	/**
	 * Remove resource with id from Optimizer
	 * @param id Identity of the resource
	 * @throws IllegalArgumentException if id is null
	 */
	public void unregister(String id) {
		if(id == null) { throw new IllegalArgumentException("id cannot be null"); }
		// An unknown id has no effect.
		resources.remove(id);
		log.debug("Unregistering resource with id: " + id + ". Registered total: " + resources.size());
		log.info("U: " + resources.get(id) + " - " + this);
	}

	/**
	 * Method which notify Optimizer as ready to process current resource id
	 * @param resourceId Identity of the resource
	 * @return true if Optimizer ready to process resourceId. False if not
	 * @throws IllegalArgumentException if Resource with identity of id not registered at Optimizer
	 */
	public boolean isReady(String resourceId) {
		// Throws for an unregistered id rather than registering it.
		Resource r = resources.get(resourceId);
			
		if(r == null) { throw new IllegalArgumentException("Resource with id = " + resourceId + " is not registered at the moment. Cannot process it."); }
			
		// Order matters: reset at the limit first, then test the turn, then advance. The counter
		// moves on every call, ready or not.
		r.checkThreshold();
		
		int notProcessed = 0;
		boolean answer = false;
		if(r.isNextTurn()) {
			r.recalculateTurns();
			answer = true;
		}
		
		r.makeTurn();
		
		log.debug("Is resource with id = " + resourceId + " ready: " + answer);
		log.info("P: " + resources.get(resourceId) + " - " + this);
		return answer;
	}

	public boolean hasRegistered() {
		if(resources.size() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "(" + resources.size() + ")";
	}
}
