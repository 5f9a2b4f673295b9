package com.belmemex.p2ptl.querypipe;

import com.belmemex.p2prs.utils.StreamUtils;
import com.belmemex.p2ptl.domain.IDomain;

import java.util.UUID;

/**
 * Client side of a query pipe: opens pipes to the {@link PipeServerSocket} with the same
 * handler id on a named peer.
 */
public class PipeClientSocket extends PipeSocket {

	/**
	 * @param peerName this peer's name
	 * @param handlerId the handler the server socket listens on
	 * @param domainService the domain carrying the queries
	 * @param useClientMode wait until the domain is available
	 */
	public PipeClientSocket(String peerName, String handlerId,
			IDomain domainService, boolean useClientMode) throws QueryPipeException {
		super(peerName, handlerId, domainService, useClientMode);
	}

	/**
	 * Opens a new pipe to the given peer: sends OPEN and waits for the server's answer.
	 *
	 * @param targetPeerName name of the peer to connect to
	 * @return the open pipe
	 */
	public IPipe open(String targetPeerName) throws QueryPipeException {
		PipeImpl pipe = new PipeImpl(this, targetPeerName, UUID.randomUUID().toString());
		try {
			pipe.open();
		} catch (QueryPipeException e) {
			StreamUtils.closePipe(pipe);
			throw e;
		}
		return pipe;
	}
}
