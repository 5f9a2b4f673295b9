/*
 * Listening end of the pipe layer: it registers its peer name with PipeManager so incoming OPEN
 * messages are routed to a WAIT_FOR_OPEN monitor, and accept turns each OPEN into a connected
 * PipeImpl.
 */
package com.belmemex.p2ptl.querypipe;

import com.belmemex.p2prs.utils.StreamUtils;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.querypipe.stream.PipeStreamMonitor;

public class PipeServerSocket extends PipeSocket {

	/**
	 * Pipe id under which OPEN messages wait for accept.
	 */
	public static String WAIT_FOR_OPEN = "WAIT_FOR_OPEN";

	public PipeServerSocket(String peerName, String handlerId,
			IDomain domainService, boolean useClientMode) throws QueryPipeException {
		super(peerName, handlerId, domainService, useClientMode);
		PipeManager.getInstance().setPeerName(peerName);
	}

	public IPipe accept(long timeout) throws QueryPipeException {
		PipeManager pipeManager = PipeManager.getInstance();
		PipeMonitor monitor = pipeManager.getMonitor(getHandlerId(), getPeerName(), WAIT_FOR_OPEN,
				true);

		PipeStreamMonitor serverMonitor = monitor
				.getStreamMonitor("MESSAGESTREAM");
		// If no OPEN arrives within the timeout, the message is null and accept returns null.
		serverMonitor.waitPipe(timeout);
		IPipeMessage messageEvent = serverMonitor.getPipeMessage();

		if (messageEvent == null) {
			return null;
		}
		
		if (messageEvent.getError() != null) {
			throw new QueryPipeException(messageEvent.getError());
		}

		if (messageEvent.getType() != IPipeMessage.Type.OPEN) {
			throw new InvalidMessageTypeException(messageEvent.getType(),
					IPipeMessage.Type.OPEN);
		}

		// The accept flag starts the pipe with the OPEN counted as the peer's message 1.
		PipeImpl pipe = new PipeImpl(this, messageEvent.getPeerName(),
				messageEvent.getPipeId(), true);

		try {
			// Answers with a RESPONCE tied to the OPEN's message id; if that fails the pipe is
			// closed and the failure rethrown, wrapped in RuntimeException unless it is a
			// QueryPipeException.
			pipe.sendMessage("MESSAGESTREAM", IPipeMessage.Type.RESPONCE, null, messageEvent
					.getMessageId());
		} catch (Throwable t) {
			StreamUtils.closePipe(pipe);

			if (t instanceof QueryPipeException) {
				throw ((QueryPipeException) t);
			}

			throw new RuntimeException(t);
		}

		return pipe;
	}
}
