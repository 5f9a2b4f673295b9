/*
 * Wraps a query pipe so that fetch messages are serialized into, and read back from, its
 * "MESSAGESTREAM" stream. It adds a stop-and-wait chunked transfer on top. sendBuffer cuts a byte
 * array into FetchRawData chunks and waits for one reply after each chunk. receiveBuffer answers
 * each chunk with a FetchResponse and joins the data until a chunk flagged last arrives. Both
 * methods refresh the session ticker around the blocking reads. A session must therefore be set,
 * through the constructor or setSessionTicker, before receiveBuffer or a non-empty sendBuffer is
 * called.
 */
package com.belmemex.p2prs.fetch.transport;

import com.belmemex.p2prs.fetch.message.FetchCancel;
import com.belmemex.p2prs.fetch.message.FetchRawData;
import com.belmemex.p2prs.fetch.message.FetchResponse;
import com.belmemex.p2prs.fetch.message.IFetchMessage;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2ptl.querypipe.IPipe;
import com.belmemex.p2ptl.querypipe.IPipeMessage;
import com.belmemex.p2ptl.querypipe.PipeClosedException;
import com.belmemex.p2ptl.querypipe.QueryPipeException;
import com.belmemex.p2ptl.querypipe.TimeoutException;
import com.belmemex.p2ptl.querypipe.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FetchPipe{

	public IPipe pipe = null;
	private Session session = null;

	public FetchPipe(IPipe pipe) {
		this(pipe, null);
	}
	public FetchPipe(IPipe pipe, Session session) {
		this.pipe = pipe;
		this.session = session;
	}

	public void send(IFetchMessage message) throws QueryPipeException, IOException {
		this.pipe.sendMessage("MESSAGESTREAM", IPipeMessage.Type.WRITE, Util.serialize(message));
	}

	public void setSessionTicker(Session session) {
		this.session = session;
	}

	public IFetchMessage read() throws TimeoutException, PipeClosedException, QueryPipeException, IOException, ClassNotFoundException {

		IPipeMessage message = this.pipe.readMessage("MESSAGESTREAM");
		Object fetchMessage = Util.deserialize(message.getBytes());
		// Any deserialized object that is not an IFetchMessage yields null instead of an
		// exception, so callers get null for foreign payloads.
		if (fetchMessage instanceof IFetchMessage) {
			return (IFetchMessage) fetchMessage;
		}
		return null;
	}

	/**
	 * All failures, including any Throwable, are printed and swallowed, so close never throws.
	 */
	public void close() {
		try {
			this.pipe.close();
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (QueryPipeException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public IPipe getPipe() {
		return pipe;
	}

	public void sendBuffer(byte[] byteBuffer) throws IOException, QueryPipeException, ClassNotFoundException {
		int length;

		byte[] buffer = new byte[INetClient.DEFAULT_STREAM_BUFF_SIZE];
		InputStream is = new ByteArrayInputStream(byteBuffer);
		boolean isLastPacket = false;

		// An empty array still produces one zero-length chunk flagged last, and waits for its
		// acknowledgement, so the receiving loop can end. Without this step the while loop would
		// send nothing, because read returns -1 at once.
		if (byteBuffer.length == 0) {
			send(new FetchRawData(buffer, 0, 0, true));
			this.read();// ack message
		}
		while ((length = is.read(buffer)) > 0) {
			session._actualizeSessionTicker();
			// A ByteArrayInputStream with nothing left marks the current chunk as last. With a
			// 4096-byte buffer, 10000 bytes go out as 4096, 4096 and 1808, and only the third
			// chunk is flagged.
			if (is.available() == 0)
				isLastPacket = true;
			send(new FetchRawData(buffer, 0, length, isLastPacket));
			session._actualizeSessionTicker();
			this.read();// ack message
			session._actualizeSessionTicker();

		}
	}

	public byte[] receiveBuffer() throws TimeoutException, PipeClosedException, QueryPipeException, IOException,
			ClassNotFoundException {

		ByteArrayOutputStream bais = new ByteArrayOutputStream();

		session._actualizeSessionTicker();
		IFetchMessage fetchMessage = this.read();
		session._actualizeSessionTicker();

		// A FetchCancel in place of the first chunk means the sender gave up, so no data is
		// gathered.
		if (fetchMessage instanceof FetchCancel) {
			return null;
		}

		do {
			// The acknowledgement goes out before the chunk is stored, matching the read that
			// sendBuffer makes after each send.
			send(new FetchResponse()/* ACK */);
			FetchRawData rawData = (FetchRawData) fetchMessage;
			bais.write(rawData.getData());

			if (rawData.isLast()) {
				return bais.toByteArray();
			}
			session._actualizeSessionTicker();
			fetchMessage = this.read();
			session._actualizeSessionTicker();
		} while (true);
	}

}
