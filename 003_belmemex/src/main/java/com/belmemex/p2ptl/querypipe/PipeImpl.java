/*
 * Implements one side of a pipe to a remote peer, carried as serialized messages over a
 * PipeSocket. Outgoing calls build a PipeMessageImpl, stamp it and send it; most then block in
 * readMessage until the matching reply reaches the stream's PipeStreamMonitor, which PipeManager
 * fills from incoming traffic. Two counters keep order: m_OutMessageNbr numbers what this side
 * sends, and m_InMessageNbr holds the last in-sequence number taken from the peer. Every method
 * but getPeerInfo locks the pipe, so calls on one pipe run one at a time.
 */
package com.belmemex.p2ptl.querypipe;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2ptl.querypipe.stream.IPipeStream;
import com.belmemex.p2ptl.querypipe.stream.PipeStreamImpl;
import com.belmemex.p2ptl.querypipe.stream.PipeStreamMonitor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PipeImpl implements IPipe {
	private static Log log = LogService.getLog(PipeImpl.class);

	private PipeSocket m_pipeSocket;

	private String m_pipeId;

	private String m_peerName;

	/**
	 * Passed to every waitPipe call in read and readMessage, and quoted in the timeout exception
	 * text.
	 */
	private int m_timeout = 20000;

	private boolean m_closed;

	/**
	 * Streams handed out by getStream, kept so that close can close each of them.
	 */
	private Map<String, IPipeStream> m_streams = new HashMap<String, IPipeStream>();

	private PeerInfo peerInfo;

	/**
	 * Number of the last message accepted from the peer; readMessage only accepts the message
	 * numbered one above it.
	 */
	private long m_InMessageNbr = 0;

	/**
	 * Pre-incremented in createMessage, so the first message sent carries number 1.
	 */
	private long m_OutMessageNbr = 0;

	public PipeImpl(PipeSocket pipeSocket, String targetPeerId, String pipeId) {
		m_pipeSocket = pipeSocket;
		m_pipeId = pipeId;
		m_peerName = targetPeerId;
		peerInfo = new PeerInfo(m_peerName);
	}

	public PipeImpl(PipeSocket pipeSocket, String targetPeerId, String pipeId,
			boolean accept) {
		this(pipeSocket, targetPeerId, pipeId);
		// The accepting side has already taken the peer's OPEN, which was that peer's message 1,
		// so the next expected number is 2.
		m_InMessageNbr = 1;
	}

	public synchronized String getPipeId() {
		return m_pipeId;
	}

	public synchronized String getPeerName() {
		return m_peerName;
	}

	public synchronized byte[] read(String streamId) throws QueryPipeException,
			TimeoutException, PipeClosedException {

		log.debug(new StringBuilder("Stream read").append(streamId)
				.toString());

		PipeStreamMonitor streamMonitor = getStreamMonitor(streamId);
		streamMonitor.waitPipe(getTimeout());

		IPipeMessage messageEvent = streamMonitor.getPipeMessage();

		log.debug(new StringBuilder("Stream Read - ").append(messageEvent)
				.toString());

		if (messageEvent == null) {
			throw new TimeoutException(new StringBuilder(
					"PipeImpl timeout: ").append(getTimeout()).toString());
		}

		if (messageEvent.getError() != null) {
			throw new QueryPipeException(messageEvent.getError());
		}

		if (messageEvent.getType() == IPipeMessage.Type.CLOSE) {
			throw new PipeClosedException();
		}

		// Unlike readMessage, read does not check the message number; each WRITE taken here
		// advances m_InMessageNbr by one.
		if (messageEvent.getType() == IPipeMessage.Type.WRITE) {
			m_InMessageNbr++;
			
			// With a null expected type, sendMessage returns at once, so this acknowledgment goes
			// out without waiting for anything back.
			sendMessage(streamId, IPipeMessage.Type.RESPONCE, null, null);
			
			return messageEvent.getBytes();
		}

		throw new InvalidMessageTypeException(messageEvent.getType(),
				IPipeMessage.Type.WRITE);
	}

	public synchronized void write(String streamId, byte[] b, int off, int len)
			throws QueryPipeException, TimeoutException, PipeClosedException {

		log.debug(new StringBuilder("Stream write - ").append(
				Util.bytesNumber(b)).toString());

		byte[] bytes = null;
		// Copies only when a slice is asked for: for a 10-byte array with off 2 and len 5 the copy
		// holds b[2..6], while off 0 and len 10 send b itself.
		if (b != null && len >= 0 && !(off == 0 && b.length == len)) {
			bytes = new byte[len];
			System.arraycopy(b, off, bytes, 0, len);
		} else {
			bytes = b;
		}

		// Blocks until the peer's RESPONCE to this WRITE arrives in sequence or the timeout
		// passes.
		sendMessage(streamId, IPipeMessage.Type.WRITE, bytes, IPipeMessage.Type.RESPONCE);
	}

	private synchronized IPipeMessage createMessage(String streamId,
			IPipeMessage.Type type, byte[] bytes, Throwable error, long answerOnMessage) {

		// The message id comes from PipeManager's counter per handler, peer and pipe, separate
		// from the sequence number passed last.
		IPipeMessage event = new PipeMessageImpl(getPipeSocket().getHandlerId(), getPipeSocket()
				.getPeerName(), getPipeId(), streamId, type, bytes,
				error, answerOnMessage, ++m_OutMessageNbr);
		return event;
	}

	private synchronized PipeStreamMonitor getStreamMonitor(String streamId) {
		PipeManager pipeManager = PipeManager.getInstance();

		// Creating the monitor here lets PipeManager route queued messages for this pipe to it;
		// without a monitor they stay in the queue.
		PipeMonitor monitor = pipeManager.getMonitor(m_pipeSocket.getHandlerId(), getPeerName(),
				getPipeId(), true);
		return monitor.getStreamMonitor(streamId);
	}

	public synchronized PipeSocket getPipeSocket() {
		return m_pipeSocket;
	}

	public synchronized int getTimeout() {
		return m_timeout;
	}

	public synchronized void setTimeout(int timeout) {
		m_timeout = timeout;
	}

	public synchronized void close() throws QueryPipeException,
			TimeoutException {

		Iterator<String> iterator = m_streams.keySet().iterator();
		// The finally blocks drop the pipe's state from PipeManager and mark it closed even if
		// closing a stream throws.
		try {
			while (iterator.hasNext()) {
				String streamId = iterator.next();
				m_streams.get(streamId).close();
			}
		} finally {

			try {
				// Clears the monitor, id counter and queued messages keyed by the remote peer
				// name; the next call does the same keyed by this socket's own peer name.
				PipeManager.getInstance().closePipe(m_pipeSocket.getHandlerId(), getPeerName(),
						getPipeId());
			} finally {
				PipeManager.getInstance().closePipe(m_pipeSocket.getHandlerId(), getPipeSocket()
						.getPeerName(), getPipeId());
			}

			setClosed(true);
		}
	}

	public synchronized void open() throws QueryPipeException,
			TimeoutException {
		// Sends OPEN on the fixed MESSAGESTREAM stream and waits for the accepting side's RESPONCE
		// before marking the pipe open.
		sendMessage("MESSAGESTREAM", IPipeMessage.Type.OPEN, null, IPipeMessage.Type.RESPONCE);
		setClosed(false);
	}

	public synchronized IPipeMessage sendMessage(String streamId, IPipeMessage.Type type,
			byte[] bytes, IPipeMessage.Type expectedType) throws QueryPipeException,
			TimeoutException, PipeClosedException {

		// The reply must be the peer's next message in sequence; the message id passed on is only
		// quoted in the timeout text.
		IPipeMessage event = createMessage(streamId, type, bytes, null, 0);
		sendMessage(streamId, event);

		return readMessage(streamId, expectedType, event.getMessageId());
	}

	public synchronized void sendMessage(String streamId,
			IPipeMessage message) throws QueryPipeException,
			PipeClosedException {

		// The send time stamp needs a PipeMessageImpl; an IOException from serializing or sending
		// becomes a QueryPipeException.
		try {
			((PipeMessageImpl)message).setTimeStampSent(System.currentTimeMillis());

			getPipeSocket().sendMessage(getPeerName(), Util.serialize(message));
		} catch (IOException ex) {
			throw new QueryPipeException(ex);
		}
	}

	public synchronized void sendMessage(String streamId, IPipeMessage.Type type, byte[] bytes)
			throws QueryPipeException {
		sendMessage(streamId, type, bytes, 0);
	}

	/**
	 * Sends without waiting; answerOnMessage is stored in the message, as when accept answers an
	 * OPEN with its id.
	 */
	public synchronized void sendMessage(String streamId, IPipeMessage.Type type, byte[] bytes,
			long answerOnMessage) throws QueryPipeException {
		IPipeMessage event = createMessage(streamId, type, bytes, null,
				answerOnMessage);
		sendMessage(streamId, event);
	}

	public synchronized IPipeMessage readMessage(String streamId)
			throws QueryPipeException, TimeoutException, PipeClosedException {
		// Expects a WRITE as the next message in sequence.
		return readMessage(streamId, IPipeMessage.Type.WRITE, 0);
	}

	private synchronized IPipeMessage readMessage(String streamId, IPipeMessage.Type expectedType,
			long answerOnMessage) throws QueryPipeException, TimeoutException,
			PipeClosedException {

		// A null expected type means no reply is wanted, so nothing is read.
		if (expectedType == null) {
			return null;
		}

		IPipeMessage pipeMessage = null;
		PipeStreamMonitor streamMonitor = getStreamMonitor(streamId);

		// skip messages until the next one in sequence arrives
		do {
			streamMonitor.waitPipe(getTimeout());

			pipeMessage = streamMonitor.getPipeMessage();

			if (pipeMessage == null) {
				throw new TimeoutException("PipeImpl timeout: " + getTimeout() +
						" AnswerOnMessage: " + answerOnMessage +
						" pipeid=" + m_pipeId);
			}

			if (pipeMessage.getError() != null) {
				throw new QueryPipeException(pipeMessage.getError());
			}

			if (pipeMessage.getType() == IPipeMessage.Type.CLOSE) {
				throw new PipeClosedException();
			}

			// A wrong type fails only for the message next in sequence: with m_InMessageNbr 3, a
			// message numbered 3 is skipped whatever its type, while one numbered 4 must have the
			// expected type; errors and CLOSE above throw whatever their number.
			if ((pipeMessage.getType() != expectedType)
					&& (m_InMessageNbr + 1 == pipeMessage.getMessageNbr())) {
				throw new InvalidMessageTypeException(pipeMessage.getType(),
						expectedType);
			}

		} while (m_InMessageNbr + 1 != pipeMessage.getMessageNbr());

		// Accepting the message advances the counter, so the next call expects one number higher.
		m_InMessageNbr++;
		return pipeMessage;
	}

	public synchronized boolean isClosed() {
		return m_closed;
	}

	private synchronized void setClosed(boolean closed) {
		this.m_closed = closed;
	}

	public synchronized IPipeStream getStream(String streamId)
			throws QueryPipeException {
		if (streamId == null) {
			return null;
		}

		// Streams are cached per id and opened again on every call, the first included.
		IPipeStream stream = m_streams.get(streamId);
		if (stream == null) {
			stream = new PipeStreamImpl(this, streamId);
			m_streams.put(streamId, stream);
		}

		stream.open();
		return stream;
	}

	public PeerInfo getPeerInfo() {
		return peerInfo;
	}
}
