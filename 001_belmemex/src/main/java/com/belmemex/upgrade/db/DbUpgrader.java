package com.belmemex.upgrade.db;

import com.belmemex.p2prs.replica.db.ReplicaDbUpgrade;

/**
 * Version helpers of the database upgrades.
 */
public class DbUpgrader {

	/**
	 * Compares two dot-separated version numbers part by part, for example "1.3.0.2" and
	 * "1.4.0.0". The comparison is the one the replica database upgrade uses, so both upgrades
	 * agree on version order.
	 * 
	 * @param version1
	 *            the version expected to be smaller
	 * @param version2
	 *            the version expected to be bigger
	 * @return true if version1 is smaller than or equal to version2
	 */
	public static boolean isVersionSmaller(String version1, String version2) {
		return ReplicaDbUpgrade.isVersionSmaller(version1, version2);
	}
}
