/*
 * Keeps one PeerChannels per peer for the client and server services built on BaseManager,
 * creating the entry the first time a peer is seen.
 */
package com.belmemex.p2prs.core;

import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.session.BaseManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ChannelService extends BaseManager
{
	private Map peersChannels = Collections.synchronizedMap(new HashMap());

	/**
	 * Lookup and insert happen under one lock, so two threads asking for a new peer at the same
	 * time get the same PeerChannels instead of one overwriting the other.
	 */
	protected PeerChannels checkIsExistingPeerChannels(PeerInfo peerInfo)
	{
		synchronized (peersChannels)
		{
			PeerChannels channels = (PeerChannels) peersChannels.get(peerInfo);
			if (channels == null)
			{
				channels = new PeerChannels(peerInfo);
				peersChannels.put(peerInfo, channels);
			}
			return channels;
		}
	}

	public Channel getChannel(PeerInfo peerInfo, int channelTyp)
	{
		return checkIsExistingPeerChannels(peerInfo).getChannel(channelTyp);
	}

	protected Map getPeersChannels()
	{
		return peersChannels;
	}
}
