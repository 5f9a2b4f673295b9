package com.belmemex.p2ptl.querypipe;

import java.io.Serializable;

/**
 * A message travelling through a query pipe. It is serialized into the query sent to the
 * peer at the other end.
 */
public interface IPipeMessage extends Serializable {

	/**
	 * Message kinds: open a pipe, close it, write data, answer a message.
	 */
	public enum Type {
		OPEN, CLOSE, WRITE, RESPONCE
	}

	public byte[] getBytes();

	public Throwable getError();

	public long getMessageId();

	public Type getType();

	public String getPipeId();

	public String getPeerName();

	public String getStreamId();

	public void setStreamId(String streamId);

	public long getTimeStampReceived();

	public long getMessageNbr();

	public String getHandler();

	public long getAnswerOnMessage();
}
