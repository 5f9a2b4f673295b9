/*
 * Fallback resolver whose gap is the updater's version minus the current one, so 8 and 5 give 3.
 * Its identifier list affects only support, never resolve; add accepts duplicates and remove drops
 * one occurrence.
 */
package com.belmemex.objectmanager.version;

import java.util.Vector;

class DefaultConflictResolver implements IConflictResolver {
	private Vector identifiers = new Vector(5);
	
	public long resolve(IObjectVersion currentVersion, IObjectVersion updaterVersion) {
		return updaterVersion.getVersion()-currentVersion.getVersion();
	}

	public boolean add(IObjectVersion v) {
		return identifiers.add(v.getObjectIdentifier());
	}

	public boolean remove(IObjectVersion v) {
		return identifiers.remove(v.getObjectIdentifier());
	}

	public boolean support(IObjectVersion v) {
		return identifiers.contains(v.getObjectIdentifier());
	}
}
