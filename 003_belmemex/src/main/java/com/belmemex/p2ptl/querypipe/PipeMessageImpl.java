/*
 * Serializable message passed between the two ends of a pipe, carrying peer, pipe and stream ids,
 * a type, optional payload bytes or error, and numbers for ordering and replies. The sender stamps
 * the send time before serializing; on arrival the query handler stamps the received time and its
 * handler id, and PipeManager may rewrite the stream id before routing it.
 */
package com.belmemex.p2ptl.querypipe;

public class PipeMessageImpl implements IPipeMessage {

	private static final long serialVersionUID = 183420357929665639L;

	private String m_peerName;

	private String m_pipeId;

	private Type m_type;

	private String m_streamId;

	private byte[] m_bytes;

	private Throwable m_error;

	/**
	 * Drawn from PipeManager.getNextIndex when the message is built, counting per handler, peer
	 * and pipe in the sending process.
	 */
	private long m_messageId;

	/**
	 * Id of the message being answered, as passed by the sender; PipeServerSocket passes the
	 * OPEN's id.
	 */
	private long m_answerOnMessage;

	private long m_timeStampSent;

	/**
	 * Stays 0 until the receiving side stamps it; PipeManager's expiry check measures from it.
	 */
	private long m_timeStampReceived;
	
	/**
	 * Per-pipe send sequence number that the receiver's readMessage checks for order.
	 */
	private long m_messageNbr;

	private String m_handlerName;

	public PipeMessageImpl(String handlerName, String eventPeerName,
                           String eventPipeId, String streamId, Type type, byte[] bytes,
                           Throwable error, long answerOnMessage, long messageNbr) {

		m_peerName = eventPeerName;
		m_pipeId = eventPipeId;
		m_type = type;
		m_streamId = streamId;
		// Each construction advances the shared counter, so every new message takes the next id.
		m_messageId = PipeManager.getInstance().getNextIndex(handlerName, eventPeerName,
                eventPipeId);
		m_bytes = bytes;
		m_error = error;
		m_answerOnMessage = answerOnMessage;
		m_messageNbr = messageNbr;
		m_handlerName = handlerName;
	}

	public byte[] getBytes() {
		return m_bytes;
	}

	public Throwable getError() {
		return m_error;
	}

	public long getMessageId() {
		return m_messageId;
	}

	public Type getType() {
		return m_type;
	}

	public String getPipeId() {
		return m_pipeId;
	}

	public String getPeerName() {
		return m_peerName;
	}

	public String getStreamId() {
		return m_streamId;
	}

	public long getTimeStampReceived() {
		return m_timeStampReceived;
	}

	void setTimeStampReceived(long timeStampReceived) {
		this.m_timeStampReceived = timeStampReceived;
	}

	public long getTimeStampSent() {
		return m_timeStampSent;
	}

	void setTimeStampSent(long timeStampSent) {
		this.m_timeStampSent = timeStampSent;
	}

	public String toString() {
		return new StringBuilder("MessageId=").append(getMessageId()).append(
				"; Pipe=").append(getPipeId()).append("; Stream=").append(
				getStreamId()).append("; Type=").append(getType()).append(
				"; message len=").append(Util.bytesNumber(getBytes())).append(
                ",answer on= ").append(getAnswerOnMessage())
				.toString();
	}

	public long getAnswerOnMessage() {
		return m_answerOnMessage;
	}

	public void setAnswerOnMessage(long answerOnMessage) {
		m_answerOnMessage = answerOnMessage;
	}

	public void setPeerName(String peerName) {
		this.m_peerName = peerName;
	}

	public void setPipeId(String pipeId) {
		this.m_pipeId = pipeId;
	}

	public void setStreamId(String streamId) {
		this.m_streamId = streamId;
	}

	public long getMessageNbr() {
		return m_messageNbr;
	}

	public String getHandler() {
		return m_handlerName;
	}

	public void setHandler(String m_handlerName) {
		this.m_handlerName = m_handlerName;
	}

}
