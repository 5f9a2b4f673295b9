/*
 * Receives objects on an accepted connection. On initialization the session registers a Channel
 * for itself in ServerService's per-peer map. transferData then keeps taking identified objects
 * from that channel, notifying listeners around each one.
 */
package com.belmemex.p2prs.core;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.transport.INetClient;

public class ServerSession extends CoreSession
{
	private final static Log log = LogService.getLog(CoreSession.class);
	private ServerService serverService = null;

	public ServerSession(ServerService serverService, IReplicationService service, INetClient client)
	{
		super(service, client);
		this.serverService = serverService;
	}

	protected boolean initializeSession() throws Exception
	{
		if (log.isDebugEnabled()) log.debug("initialize session " + getSessionId() + " channeltyp=" + getChannelTyp());

		setPeerInfo(null);
		setChannelTyp(0);

		// Registering through the server service's shared map lets transferData find this channel
		// again by the same peer and type.
		PeerChannels peerChannels = serverService.checkIsExistingPeerChannels(getPeerInfo());
		peerChannels.setChannel(new Channel(this, getChannelTyp()));

		return true;
	}

	protected void transferData() throws Exception
	{
		if (log.isDebugEnabled()) log.debug("server transferData() " + getSessionId() + " channeltyp=" + getChannelTyp());

		Channel channel = serverService.getChannel(getPeerInfo(), getChannelTyp());

		// Each failure is reported to listeners; receiving continues with the next object unless
		// the identification itself failed, which ends the session.
		while (true)
		{
			// The loop has no normal exit; it ends only when an exception is rethrown, which then
			// reaches startSession.
			TransferObject object = null;
			try
			{
				object = receiveTransferidentification(channel);
				beforeTransfer(object);
				receiveObject(object);
				afterTransfer(object);
			}
			catch (Exception e)
			{
				failTransfer(e, object);
				if (object == null) throw e;
			}
		}
	}

	private TransferObject receiveTransferidentification(Channel channel)
	{
		// A null key never matches an existing entry, so each call appends a new TransferObject to
		// the channel's queue.
		return channel.addTransferObject(null);
	}

	private void receiveObject(TransferObject object) throws Exception
	{
	}
}
