/*
 * Accepts incoming peer connections and starts a ServerSession for each one through BaseManager.
 * Each processManager call blocks in accept, passes the new client on under the "client" key, and
 * rebuilds the listening server after any failure. The per-peer channel map from ChannelService is
 * shared with the sessions so they can register and find their channels.
 */
package com.belmemex.p2prs.core;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.transport.INetServer;
import com.belmemex.p2prs.utils.StreamUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ServerService extends ChannelService
{
	private static Log log = LogService.getLog(ServerService.class);

	private INetServer server = null;
	private IReplicationService service = null;

	/**
	 * Holds the server's string form; it is refreshed each time the server is rebuilt.
	 */
	private String address = null;

	private Map establishedConnections = Collections.synchronizedMap(new HashMap());

	private ServerService()
	{
	}

	public ServerService(IReplicationService serviceHandler) throws Exception
	{
		service = serviceHandler;
		// The server listens for this peer's own info in the service's domain and service id, with
		// TLS as the service is configured.
		server = service.getNetFactory().newServer(service.getDomain(), service.getServiceId(), service.getPeerManager().getMyInfo(), service.isTlsEnabled());
		address = server.toString();
	}

	/**
	 * Reads the client stored by establishNewConnection; the key must match the one used there.
	 */
	protected Session createNewSession(Map map) throws Exception
	{
		INetClient client = (INetClient) map.get("client");
		return new ServerSession(this, getService(), client);
	}

	protected void finishSession(Session session)
	{
	}

	/**
	 * Blocks until a peer connects. A connection accepted after the service stopped running is
	 * closed instead of being given a session. Any Throwable closes the current server and opens a
	 * new one, so the next call accepts on a fresh socket. If opening that server fails, the
	 * exception leaves this method.
	 */
	protected void processManager() throws Exception
	{
		try
		{
			INetClient client = server.accept(); // wait until connection is established
			if (log.isDebugEnabled()) log.debug("New client connection's accepted");
			if (isRunning()) establishNewConnection(client);
			else StreamUtils.closeClient(client);
		}
		catch (Throwable t)
		{
			log.error("processManager()", t);
			try
			{
				server.close();
			}
			catch (Throwable e)
			{
				log.warn("processManager()", e);
			}
			server = service.getNetFactory().newServer(service.getDomain(), service.getServiceId(), service.getPeerManager().getMyInfo(),
					service.isTlsEnabled());
			address = server.toString();
		}
	}

	/**
	 * Synchronized so connections accepted at the same time are passed to the session count check
	 * one at a time. The client's string form serves as the session name.
	 */
	protected synchronized void establishNewConnection(INetClient client) throws Exception
	{
		Map map = new HashMap();
		map.put("client", client);

		checkSessionCount(client.toString(), map);
	}

	protected IReplicationService getService()
	{
		return service;
	}

	public Channel getChannel(PeerInfo peerInfo, int channelTyp)
	{
		return checkIsExistingPeerChannels(peerInfo).getChannel(channelTyp);
	}
}
