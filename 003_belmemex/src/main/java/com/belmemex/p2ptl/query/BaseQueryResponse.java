package com.belmemex.p2ptl.query;

import com.belmemex.core.log.LogService;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.error.TLErrMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * What the query/response over the resolver ({@link QueryResponse}) and the one over endpoint
 * messengers ({@link QueryMessangerEndpointImpl}) have in common: the domain and the user's
 * handler, the wait for a rendezvous, suspension, the use of peer ids already known for peer
 * names, a query read from a stream and the short forms of sendQuery().
 */
abstract class BaseQueryResponse implements IQueryResponse {

	/** Longest wait for a rendezvous connection when the availability is waited for. */
	private static final long AVAILABILITY_WAIT = 10000L;

	/** Pause between checks of the rendezvous connection. */
	private static final long AVAILABILITY_POLL = 100L;

	/** The domain carrying the queries. */
	final IDomain domain;

	/** The user's handler. */
	final IQueryHandler handler;

	/** Incoming queries and answers are not handled while suspended. */
	volatile boolean suspended = false;

	/** Peer ids already known for peer names may be used. */
	volatile boolean presenceEnabled = true;

	/**
	 * @param handlerName the handler name, the same on all peers; kept by the subclass
	 * @param domain the domain
	 * @param handler the handler of incoming queries and answers
	 */
	BaseQueryResponse(String handlerName, IDomain domain, IQueryHandler handler) {
		TLErrMessage.throwNullPointerException(handlerName);
		TLErrMessage.throwNullPointerException(domain);
		TLErrMessage.throwNullPointerException(handler);

		this.domain = domain;
		this.handler = handler;
	}

	/**
	 * Waits (for a while) until the domain is connected to a rendezvous.
	 * 
	 * @throws InterruptedException if interrupted while waiting
	 */
	void waitForRendezVous() throws InterruptedException {
		long end = System.currentTimeMillis() + AVAILABILITY_WAIT;
		while (!domain.isConnectedToRendezVous() && System.currentTimeMillis() < end) {
			Thread.sleep(AVAILABILITY_POLL);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void resume() {
		suspended = false;
	}

	/**
	 * {@inheritDoc}
	 */
	public void suspend() {
		suspended = true;
	}

	/**
	 * Sets the query sent by the following sendQuery() calls.
	 * 
	 * @param query the query, read to its end
	 * @return what {@link #makeQuery(byte[])} returns, or -1 if it could not be read
	 */
	public int makeQuery(InputStream query) {
		TLErrMessage.throwNullPointerException(query);
		try {
			return makeQuery(read(query));
		} catch (IOException e) {
			LogService.getLog(getClass()).error("makeQuery()", e);
			return -1;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean sendQuery(String domainId) throws Exception {
		return sendQuery(domainId, 0L, true);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean sendQuery(String domainId, long beaconWait) throws Exception {
		return sendQuery(domainId, beaconWait, true);
	}

	/**
	 * Uses the peer ids already known for peer names, or looks every peer name up again.
	 * 
	 * @param keepCache true to use the known peer ids
	 */
	public void enablePresence(boolean keepCache) {
		presenceEnabled = keepCache;
	}

	/**
	 * Reads a stream to its end.
	 */
	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		byte[] buff = new byte[4096];
		int bytesRead;
		while ((bytesRead = in.read(buff)) != -1) {
			out.write(buff, 0, bytesRead);
		}
		return out.toByteArray();
	}
}
