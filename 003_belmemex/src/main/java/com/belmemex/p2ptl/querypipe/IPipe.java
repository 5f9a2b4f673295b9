/*
 * Declares a two-way pipe to one peer, known by a pipe id and a peer name, whose data is kept
 * apart in streams named by a stream id. Callers move raw bytes with read and write, or whole
 * IPipeMessage objects with the sendMessage and readMessage overloads, under a timeout they can
 * get and set. open and close start and end its use, and isClosed reports which state it is in.
 */
package com.belmemex.p2ptl.querypipe;

import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2ptl.querypipe.stream.IPipeStream;

/**
 * A query pipe: a two-way connection to one peer, carried by query messages, with named
 * streams inside it. Opened by {@link PipeClientSocket#open(String)} or accepted by
 * {@link PipeServerSocket#accept(long)}.
 */
public interface IPipe {

	public String getPipeId();

	public String getPeerName();

	public byte[] read(String streamId) throws QueryPipeException,
			TimeoutException, PipeClosedException;

	public void write(String streamId, byte[] b, int off, int len)
			throws QueryPipeException, TimeoutException, PipeClosedException;

	public PipeSocket getPipeSocket();

	public int getTimeout();

	public void setTimeout(int timeout);

	public void close() throws QueryPipeException, TimeoutException;

	public void open() throws QueryPipeException, TimeoutException;

	/**
	 * The only sendMessage overload that returns a message and declares TimeoutException;
	 * expectedType names the IPipeMessage.Type of the reply the caller waits for.
	 */
	public IPipeMessage sendMessage(String streamId, IPipeMessage.Type type,
			byte[] bytes, IPipeMessage.Type expectedType) throws QueryPipeException,
			TimeoutException, PipeClosedException;

	public void sendMessage(String streamId, IPipeMessage message)
			throws QueryPipeException, PipeClosedException;

	public void sendMessage(String streamId, IPipeMessage.Type type, byte[] bytes)
			throws QueryPipeException;

	public void sendMessage(String streamId, IPipeMessage.Type type, byte[] bytes,
			long answerOnMessage) throws QueryPipeException;

	public IPipeMessage readMessage(String streamId)
			throws QueryPipeException, TimeoutException, PipeClosedException;

	public boolean isClosed();

	public IPipeStream getStream(String streamId) throws QueryPipeException;

	public PeerInfo getPeerInfo();
}
