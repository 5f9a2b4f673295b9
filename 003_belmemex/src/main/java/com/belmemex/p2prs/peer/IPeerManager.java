package com.belmemex.p2prs.peer;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface IPeerManager {
	public static final String PEER_ADDRESS_TABLE_NAME = "RPEERADDRESS";

	public static final String PEER_ID = "PEER_ID";
	public static final String PEER_CODE = "PEER_CODE";
	public static final String ALIVE = "ALIVE";
	public static final String LAST_REPLICA_VERSION = "LAST_REPLICA_VERSION";
	
	public PeerInfo authorize(long peerCode);

	public void addPeer(PeerInfo peer) throws Exception;

	public void addPeers(List<PeerInfo> peerInfoList) throws Exception;

	public int deletePeer(PeerInfo peer) throws Exception;

	public PeerInfo[] getKnownPeers();
	
	public void addOnlyUsedPeersIds(Set<String> peerIds);
	
	public Collection<String> getSortedByStatus(Collection<String> peerIds);
	
	public Set<String> getOnlyUsedPeersIds();
	
	/**
	 * Register the peer in the replication ring
	 * @param peerCode
	 * @param register
	 */
	public void register(long peerCode, boolean register);
	
	public boolean existsAvailable();

	public long getMyCode();

	public PeerInfo getMyInfo();

	public PeerInfo getInfo(long peerCode);

	public PeerInfo getInfo(String peerId);

	public boolean exists(PeerInfo peer);

	public boolean isMyPeerId(String fromPeerId);

	public void setAutoList(boolean alist);

	public boolean isAutoList();

	public boolean equalNetworks(PeerInfo remotePeer);

	public long compareTotalTime(PeerInfo remotePeer);

	/**
	 * Registers a PeerInfoHandler. When new remote properties have been
	 * received from a remote peer, the method handle() is called implementing
	 * logic. The method must be fast and not require blocking of some sort.
	 *
	 * @param handler
	 *            PeerInfo handler
	 */
	public boolean register(IPeerInfoHandler handler);

	public boolean unregister(IPeerInfoHandler handler);

	public PeerInfo getPeerById(String peerId);

	public PeerInfo getPeerByCode(long peerCode);

	/**
	 * Updates registry statuses to remove eliminate peers refrence
	 */
	public int removePeer(PeerInfo peerI) throws Exception;
}
