/*
 * Keeps one shared registry of conflict resolvers and compares two versions of the same object
 * through them. Callers register resolvers, then call validate, which requires both versions to
 * carry the same identifier and picks the first registered resolver whose support accepts the
 * current version. If none accepts it, validate uses a private default resolver and returns that
 * resolver's gap.
 */
package com.belmemex.objectmanager.version;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.util.Date;
import java.util.Vector;

public class ConcurrentVersionsService {
	private static Log log = LogService.getLog(ConcurrentVersionsService.class);
	private static ConcurrentVersionsService instance = new ConcurrentVersionsService();

	/**
	 * Searched in registration order, so the earliest registered resolver wins when several
	 * support the same version.
	 */
	private Vector resolvers = new Vector(3);
	/**
	 * Never added to the registry, so getResolver cannot return it; validate uses it only when no
	 * registered resolver matches.
	 */
	private DefaultConflictResolver defResolver = new DefaultConflictResolver();

	private ConcurrentVersionsService() {
		if(log.isDebugEnabled()) log.debug("CVS has been started of "+this);
	}

	public static ConcurrentVersionsService getInstance() {
		return instance;
	}
	
	public boolean register(IConflictResolver r) {
		if(r!=null) return resolvers.add(r);
		else return false;
	}
	
	public boolean unregister(IConflictResolver r) {
		if(r!=null) return resolvers.remove(r);
		else return false;
	}
	
	public IConflictResolver getResolver(IObjectVersion v) {
		IConflictResolver cr = null;
		
		for(int i=0;i<resolvers.size();i++) {
			cr = (IConflictResolver)resolvers.get(i);
			
			if(cr.support(v)) return cr;
		}
		
		return null;
	}
	
	public long validate(IObjectVersion currentVersion, IObjectVersion existVersion) {
		long versionGap = -1;
		String currentID = currentVersion.getObjectIdentifier();
		String existID = existVersion.getObjectIdentifier();
		
		if(log.isDebugEnabled()) log.debug("VALIDATE: "+currentID+"|"+existID);
		
		if(currentID.equals(existID)) {
			IConflictResolver cr = getResolver(currentVersion);
			
			if(cr==null) {
				if(log.isWarnEnabled()) log.warn("There is no resolver for: "+currentID+"|Default Resolver is selected");
				cr = defResolver;
			}
			
			if(log.isDebugEnabled()) {
				log.debug("Versions of CURRENT|PACKET: "+currentVersion.getVersion()+"|"+existVersion.getVersion());
				log.debug("Base Versions of CURRENT|PACKET: "+currentVersion.getBaseVersion()+"|"+existVersion.getBaseVersion());
			}
			
			// The existing version is passed as the updater, so the default resolver with current
			// 5 and existing 8 returns 3.
			versionGap = cr.resolve(currentVersion,existVersion);
			
			if(log.isDebugEnabled()) log.debug("Versions difference are: "+versionGap+"|"+new Date(versionGap));
		}
		else {
			// Different identifiers end the call with an unchecked exception instead of a gap
			// value.
			log.error("Object versions are different: "+currentID+" != "+existID);
			throw new RuntimeException("Objects are different for validation");
		}
		
		return versionGap;
	}
}
