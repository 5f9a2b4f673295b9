/*
 * Queues outgoing messages for a peer on its control, priority or data channel and opens a client
 * session the first time a channel type is needed. Each send gets or creates the peer's
 * PeerChannels, makes sure the requested channel exists by asking BaseManager for a new session,
 * and then appends the payload to that channel's queue. Creating the session registers the
 * Channel, which the ClientSession later drains.
 */
package com.belmemex.p2prs.core;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2prs.transport.INetClient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ClientService extends ChannelService
{
	private final static Log log = LogService.getLog(CoreSession.class);
	private IReplicationService service = null;

	public ClientService(IReplicationService serviceHandler) throws Exception
	{
		service = serviceHandler;
	}

	/**
	 * Control, priority and data sends follow the same three steps and differ only in the channel
	 * type they pass on.
	 */
	public void sendCtrlMessage(PeerInfo peerInfo, Serializable object) throws Exception
	{
		PeerChannels peerChannels = checkIsExistingPeerChannels(peerInfo);
		checkChannelIsExisting(peerChannels, CoreSession.CTRL_CHANNEL);
		peerChannels.addTransferObject(object, CoreSession.CTRL_CHANNEL);
	}

	public void sendPrioMessage(PeerInfo peerInfo, Serializable object) throws Exception
	{
		PeerChannels peerChannels = checkIsExistingPeerChannels(peerInfo);
		checkChannelIsExisting(peerChannels, CoreSession.PRIO_CHANNEL);
		peerChannels.addTransferObject(object, CoreSession.PRIO_CHANNEL);
	}

	public void sendDataMessage(PeerInfo peerInfo, Serializable object) throws Exception
	{
		PeerChannels peerChannels = checkIsExistingPeerChannels(peerInfo);
		checkChannelIsExisting(peerChannels, CoreSession.DATA_CHANNEL);
		peerChannels.addTransferObject(object, CoreSession.DATA_CHANNEL);
	}

	/**
	 * After the channels are closed, the peer's entry is dropped, so the next send for this peer
	 * starts again with a new PeerChannels and new sessions.
	 */
	public void closeAllChannels(PeerInfo peerInfo)
	{
		PeerChannels peerChannels = checkIsExistingPeerChannels(peerInfo);
		peerChannels.closeAllChannels();

		synchronized (getPeersChannels())
		{
			getPeersChannels().remove(peerInfo);
		}
	}

	/**
	 * The lock on peerChannels keeps two senders from both seeing a missing channel and both
	 * starting a session for the same type. The keys put into the map must match the ones
	 * createNewSession reads.
	 */
	private void checkChannelIsExisting(PeerChannels peerChannels, int channelTyp) throws Exception
	{
		synchronized (peerChannels)
		{
			Channel channel = peerChannels.getChannel(channelTyp);
			if (channel == null)
			{
				Map par = new HashMap();
				par.put("peerInfo", peerChannels.getPeerInfo());
				par.put("channelTyp", new Integer(channelTyp));

				createNewClientSession(par);
			}
		}
	}

	void createNewClientSession(Map map) throws Exception
	{
		try
		{
			// The session name passed on is empty, unlike the server side, which uses the client's
			// string form. Failures are logged here and rethrown so the send that caused them
			// fails too.
			checkSessionCount("", map);
		}
		catch (Exception e)
		{
			log.error("createNewClientSession()", e);
			throw e;
		}
	}

	/**
	 * Opens a network client to the peer and wraps it in a ClientSession. It then stores a Channel
	 * for that session under its type, so getChannel finds it when transferData runs.
	 */
	protected Session createNewSession(Map map) throws Exception
	{
		PeerInfo peerInfo = (PeerInfo) map.get("peerInfo");
		int channelTyp = ((Integer) map.get("channelTyp")).intValue();

		INetClient client = service.getNetFactory().newClient(service.getDomain(), service.getServiceId(), peerInfo);
		PeerChannels peerChannels = checkIsExistingPeerChannels(peerInfo);
		ClientSession session = new ClientSession(this, service, client, peerInfo, channelTyp);
		peerChannels.setChannel(new Channel(session, channelTyp));

		return session;
	}

	protected void processManager() throws Exception
	{
	}

}
