/*
 * Keeps one process-wide replication service, named "Gateway" and bound to the primary domain.
 * getReplicationService creates it on first use. destroyReplicationService destructs it and clears
 * the field, so the next get builds a fresh instance.
 */
package com.belmemex.workplace.services;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.ReplicationServiceFactory;
import com.belmemex.p2ptl.domain.DerivedDomain;
import com.belmemex.p2ptl.domain.PrimaryDomain;

public class RSManager {

	private static final Log log = LogService.getLog(RSManager.class);

	private static IReplicationService replicaService;

	private static final String RS_NAME = "Gateway";
	private static DerivedDomain workplacesDomain;

	public static void createReplicationService() {
		log.info("replication service is being created...");

		try {
			replicaService = ReplicationServiceFactory.newReplicationService(RS_NAME, PrimaryDomain.getInstance(), false);
			replicaService.create();
			// These settings are applied after create(): replicated queue entries are deleted, and
			// peers are not listed automatically.
			replicaService.getQueueManager().getTuner().setDeleteReplicated(true);
			replicaService.getPeerManager().setAutoList(false);
		}
		catch (Exception e) {
			System.out.println("ssssssssssssssssssssssssssssssssssssssss");
			log.error("createReplicationService()", e);
			// A creation failure is rethrown unchecked, so getReplicationService throws instead of
			// returning null.
			throw new RuntimeException(e);
		}

		log.debug("replication service has been created and started: " + replicaService);
	}



	/**
	 * Synchronized so that concurrent first callers share a single creation.
	 */
	public static synchronized IReplicationService getReplicationService() {
		if (replicaService == null) {
			createReplicationService();
		}
		return replicaService;
	}

	public static void destroyReplicationService() {
		if (replicaService != null) {
			log.debug("Destroying replica service: " + replicaService);
			replicaService.destruct();
			// Clearing the field lets getReplicationService create the service again.
			replicaService = null;
			log.debug("Replication service has been destructed");
		}
		return;
	}

}
