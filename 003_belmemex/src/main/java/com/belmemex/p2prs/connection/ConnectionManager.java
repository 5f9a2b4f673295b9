/*
 * Tracks which peers are currently exchanging data for a replica, mapping each PeerInfo to the
 * ReplicaInfo it works on. One lazily created instance is shared, and every method locks the
 * synchronized map itself, so each check, insert or scan-and-remove sees a consistent map.
 */
package com.belmemex.p2prs.connection;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.ReplicaInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConnectionManager
{
	private static final Log log = LogService.getLog(ConnectionManager.class);
	/**
	 * Volatile makes the double-checked creation below publish a fully constructed instance; the
	 * second null check inside the lock stops two racing threads from each creating one.
	 */
	private static volatile ConnectionManager instance = null;
	private Map peerConnections = null;

	public static ConnectionManager getInstance()
	{
		if (instance == null)
		{
			synchronized (ConnectionManager.class)
			{
				if (instance == null)
				{
					instance = new ConnectionManager();
				}
			}
		}
		return instance;
	}

	ConnectionManager()
	{
		peerConnections = Collections.synchronizedMap(new HashMap());
	}

	public boolean isPeerCommunicates(PeerInfo peerInfo)
	{
		synchronized (peerConnections)
		{
			return peerConnections.containsKey(peerInfo);
		}
	}

	public void addCommunication(PeerInfo peerInfo, ReplicaInfo replicaInfo)
	{
		synchronized (peerConnections)
		{
			peerConnections.put(peerInfo, replicaInfo);
		}
	}

	/**
	 * Removes a peer by its replica rather than by key, which needs a full scan of the entries.
	 * The scan stops at the first match, so if two peers map to an equal ReplicaInfo, only the
	 * first one found is removed.
	 */
	public void removeCommunication(ReplicaInfo replicaInfo)
	{
		synchronized (peerConnections)
		{
			PeerInfo info = null;
			Map.Entry entry = null;
			Iterator iterator = peerConnections.entrySet().iterator();
			while (iterator.hasNext() && info==null)
			{
				entry = (Map.Entry) iterator.next();
				if(entry.getValue().equals(replicaInfo))
				{
					info = (PeerInfo) entry.getKey();
				}
			}
			
			if(info!=null) peerConnections.remove(info);
		}
	}
	
	public void removeCommunication(PeerInfo peerInfo)
	{
		synchronized (peerConnections)
		{
			peerConnections.remove(peerInfo);
		}
	}

}
