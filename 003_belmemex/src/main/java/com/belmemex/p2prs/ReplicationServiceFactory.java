/*
 * Static entry point for replication services. It creates ReplicationServiceImpl instances, leaves
 * id building, home paths and the service list to that class, and reads or writes its static
 * tuning values, so a setting made here affects every service sharing that class.
 */
package com.belmemex.p2prs;

import com.belmemex.p2ptl.domain.IDomain;

import java.io.File;
import java.util.Vector;

public class ReplicationServiceFactory
{
	static final String REPLICA_SOURCE_NAME = "replication";

	public static final IReplicationService newReplicationService(String serviceId, IDomain domain, boolean secure)
	{
		return new ReplicationServiceImpl(serviceId, domain, secure);
	}

	public static final IReplicationService newReplicationService(String serviceId, IDomain domain, boolean secure, boolean tlsEnabled)
    {
	    ReplicationServiceImpl rsi = new ReplicationServiceImpl(serviceId, domain, secure);
	    // TLS is switched on after construction, so this overload differs from the three-argument
	    // one only in that setting.
	    rsi.setTlsEnabled(tlsEnabled);
	    return rsi;
    }
	
	public static final String createServiceId(String name, IDomain domain, boolean secure)
	{
		return ReplicationServiceImpl.createServiceId(name, domain, secure);
	}

	public static final File createHomePath(String serviceId)
	{
		return ReplicationServiceImpl.createHomePath(serviceId);
	}

	public static Vector getServices()
	{
		return ReplicationServiceImpl.getServices();
	}

	public static void setReconnectAnnounceMax(int i)
	{
		ReplicationServiceImpl.reconnect_announce_max = i;
	}

	public static int getReconnectAnnounceMax()
	{
		return ReplicationServiceImpl.reconnect_announce_max;
	}

	// the size is given in kilobytes
    public static void setMaxRealTimeSize(int i)
    {
    	// Example: 64 stores 65536; the product is an int, so i must stay at or below 2097151 to
    	// fit.
    	ReplicationServiceImpl.replicaRTSize = new Integer(i * 1024);
    }

    public static int getMaxRealTimeSize()
    {
    	// An unset value reads as 0.
    	return (ReplicationServiceImpl.replicaRTSize != null) ? ReplicationServiceImpl.replicaRTSize.intValue() : 0;
    }

    public static void setAnnounceSendWait(int i)
    {
    	ReplicationServiceImpl.announceSendWait = new Integer(i);
    }

    public static int getAnnounceSendWait()
    {
    	return (ReplicationServiceImpl.announceSendWait != null) 
    		? ReplicationServiceImpl.announceSendWait.intValue() : 0;
    }
}
