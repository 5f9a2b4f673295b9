/*
 * Contract for resolvers: track object identifiers, report support for a version, and compute a
 * version gap.
 */
package com.belmemex.objectmanager.version;

public interface IConflictResolver {
	boolean add(IObjectVersion domainObject);
	boolean remove(IObjectVersion domainObject);
	boolean support(IObjectVersion domainObject);
	
	long resolve(IObjectVersion currentVersion, IObjectVersion updaterVersion);
}
