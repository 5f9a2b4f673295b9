/*
 * Sends the queued objects of one channel to a peer. CoreSession calls transferData, which drains
 * the channel that ClientService filled; listeners hear of each object before and after it is
 * sent, or of a failure.
 */
package com.belmemex.p2prs.core;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.transport.INetClient;

public class ClientSession extends CoreSession
{
	private final static Log log = LogService.getLog(CoreSession.class);
	private ClientService clientService = null;

	public ClientSession(ClientService clientService, IReplicationService service, INetClient client, PeerInfo peerInfo, int channelTyp)
	{
		super(service, client);
		this.clientService = clientService;
		setPeerInfo(peerInfo);
		setChannelTyp(channelTyp);
	}

	/**
	 * Needs no handshake, so CoreSession marks the session ready on its first pass through the
	 * loop.
	 */
	protected boolean initializeSession() throws Exception
	{
		if (log.isDebugEnabled()) log.debug("initialize session " + getSessionId() + " channeltyp=" + getChannelTyp());
		return true;
	}

	/**
	 * An object is removed from the channel only after it has been sent, so one that fails stays
	 * at the head for the next run. For example, with three queued objects and a failure on the
	 * second, the first is removed, the second stays queued, the third is not touched, and the
	 * exception is rethrown for startSession to log.
	 */
	protected void transferData() throws Exception
	{
		if (log.isDebugEnabled()) log.debug("client transferData() " + getSessionId() + " channeltyp=" + getChannelTyp());

		TransferObject object = null;
		Channel channel = clientService.getChannel(getPeerInfo(), getChannelTyp());

		Exception ex = null;
		object = channel.nextTransferObject();
		while (object != null && ex == null)
		{
			try
			{
				beforeTransfer(object);
				sendTransferIdentify(object);
				sendObject(object);
				channel.removeTransferObject(object);

				afterTransfer(object);
				object = channel.nextTransferObject();
			}
			catch (Exception e)
			{
				ex = e;
				failTransfer(e, object);
			}
		}

		if (ex != null) throw ex;
	}

	private void sendTransferIdentify(TransferObject object)
	{
	}

	private void sendObject(TransferObject object) throws Exception
	{
	}
}
