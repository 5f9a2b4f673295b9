/*
 * Declares what a replication service offers: setup, replicating content, sending a stream to one
 * peer or to a collection of targets, status announcement, release, and getters for its managers,
 * dispatcher, domain, home directory and timing values. By extending IRunnableManager and
 * IDestructive, implementations also take on those contracts. ReplicationServiceFactory hands out
 * ReplicationServiceImpl instances through this type. Logger uses this interface's package name to
 * send messages from classes in that package to its replication-service log.
 */
package com.belmemex.p2prs;

import com.belmemex.p2prs.channel.ReplicaPieceProcessor;
import com.belmemex.p2prs.client.IReplicationClient;
import com.belmemex.p2prs.dispatch.EventDispatcher;
import com.belmemex.p2prs.fetch.FetchDownloadMgr;
import com.belmemex.p2prs.fetch.FetchUploadMgr;
import com.belmemex.p2prs.peer.IPeerManager;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.IReplicaManager;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.storage.IStorageManager;
import com.belmemex.p2prs.sync.SyncDownloadMgr;
import com.belmemex.p2prs.sync.SyncUploadMgr;
import com.belmemex.p2prs.transport.INetFactory;
import com.belmemex.p2prs.utils.IRunnableManager;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.domain.IDomain;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;

public interface IReplicationService extends IRunnableManager, IDestructive
{
	int getReplicationServiceVersion();
	
	void create() throws Exception;
	
	/**
	 * The replicate overloads take the content as a byte array, a stream, or a File with a target
	 * collection; each returns a ReplicaInfo and declares Exception.
	 */
	ReplicaInfo replicate(byte[] data, String fpath, byte type, boolean distrib) throws Exception;
	ReplicaInfo replicate(Collection target, File path, byte type, boolean distrib) throws Exception;

	ReplicaInfo replicate(InputStream data, String fpath, byte type, boolean distrib) throws Exception;
	ReplicaInfo send(PeerInfo pr, InputStream data, String fpath, byte type, boolean localRt) throws Exception;
	ReplicaInfo send(Collection target, InputStream data, String fpath, byte type, boolean localRt) throws Exception;
	void announce(boolean status);
	
	IReplicationClient getReplicationClient();

	EventDispatcher getEventDispatcher();
	
	IStorageManager getStorageManager();
	
	IReplicaManager getReplicaManager();
	
	IQueueManager getQueueManager();
	
	IPeerManager getPeerManager();
	
	boolean isSecureMode();
	
	INetFactory getNetFactory();
	
	String getServiceId();
	
	IDomain getDomain();
	
	boolean isEnabled();
	
	void release();
	
	File getHome();

	long getOnLineTime();

	long getStartTime();
	
	boolean isTlsEnabled();
	
	StringBuffer dump();
	
	String getSourceName();
	
	public FetchDownloadMgr getFetchDownloadMgr() ;
	public FetchUploadMgr getFetchUploadMgr() ;
	public SyncDownloadMgr getSyncDownloadMgr();
	public SyncUploadMgr getSyncUploadMgr() ;
	public ReplicaPieceProcessor getReplicaPieceProcessor();
	
	
};
