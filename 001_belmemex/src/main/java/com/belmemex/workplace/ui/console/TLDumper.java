/*
 * Produces the console dump named P2PTL. It sorts the services from ReplicationServiceFactory by
 * service id and appends each service's own dump followed by a separator line.
 */
package com.belmemex.workplace.ui.console;

import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.ReplicationServiceFactory;

import java.util.Collections;
import java.util.Vector;

public class TLDumper implements IDumpListener {

	RSComparator comparator = new RSComparator();
	public String getName(){
		return "P2PTL";
	}
	public StringBuffer getDump() {
		StringBuffer buffer = new StringBuffer(1024);
	    Vector services = ReplicationServiceFactory.getServices();
	    IReplicationService service;
	    // Collections.sort reorders the Vector that the factory returned, not a copy of it.
	    Collections.sort(services,comparator);
	    for (int j = 0; j < services.size(); j++) {
	        service = (IReplicationService) services.get(j);
	        buffer.append(service.dump());
	        buffer.append("\n");
	        buffer.append("-----------------------------------------------------------\n");
	        buffer.append("\n");
	        }
		return buffer;
	}

}
