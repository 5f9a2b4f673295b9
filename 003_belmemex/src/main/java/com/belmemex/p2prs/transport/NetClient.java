/*
 * Wraps a TLSocket as an INetClient. One constructor connects to a peer and records how long the
 * connection took in the PeerInfo. The other wraps a socket that a server has already accepted.
 * Every other method delegates to the socket.
 */
package com.belmemex.p2prs.transport;

import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.socket.SocketUtilities;
import com.belmemex.p2ptl.socket.TLSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;

import net.jxta.document.AdvertisementFactory;
import net.jxta.document.MimeMediaType;
import net.jxta.document.StructuredDocumentFactory;
import net.jxta.document.XMLElement;
import net.jxta.id.IDFactory;
import net.jxta.peer.PeerID;
import net.jxta.protocol.PipeAdvertisement;

final class NetClient implements INetClient {
	static {
		// Runs once when the class loads, before either constructor creates a socket.
		com.belmemex.p2ptl.socket.TLSocket.setSync(true);
	}
	

	/** Current usable socket. */
	private TLSocket socket = null;

	/**
	 * @param domain
	 *            may not be null
	 * @param name
	 *            may not be null
	 * @param pi
	 *            peer info
	 *            may not be null
	 * @throws Exception
	 *             if an error occur.
	 */
	public NetClient(IDomain domain, String name, PeerInfo pi) throws Exception {
		super();
		if (domain == null)
			throw new IllegalArgumentException("domain can not be null!");
		if (name == null)
			throw new IllegalArgumentException("serviceId can not be null!");
		if (pi == null)
			throw new IllegalArgumentException("pi can not be null!");

		RSErrMessage.throwNullPointerException(domain);
		RSErrMessage.throwNullPointerException(name);
		RSErrMessage.throwNullPointerException(pi);

		com.belmemex.icelog.Logger.trace(this, "CTOR for: " + pi.dump());
		
		com.belmemex.icelog.Logger.trace(this, "NetClient() of " + this);

		long connectionStart = 0;
		PeerID peerID = null;

		String sPeerID = pi.getAddress();
		if (sPeerID != null) {
			// The peer address is parsed as a URI into a PeerID; when the address is absent, the
			// socket is opened with a null peer id.
			peerID = (PeerID) IDFactory.fromURI(new URI(sPeerID));
		}

		try {

			String sVal = pi.getServerAddress();

			if (sVal != null) {
				// try connect with existing address
				com.belmemex.icelog.Logger.trace(this, "1 Connect to: " + pi);

				// The stored server address is a serialized pipe advertisement, parsed as UTF-8
				// XML and used to reach that exact pipe.
				StringReader sr = new StringReader(sVal);
				PipeAdvertisement pipeAdv = (PipeAdvertisement) AdvertisementFactory
						.newAdvertisement((XMLElement) StructuredDocumentFactory
								.newStructuredDocument(
										MimeMediaType.XMLUTF8, sr));
				// The timer starts after parsing, so only the socket construction is measured.
				connectionStart = System.currentTimeMillis();
				socket = new TLSocket(domain, pipeAdv, peerID);
			} else {

				// Bring a new socket to connect to in pi only if there is no new address !
				com.belmemex.icelog.Logger.warning(this, "2 Connect to: " + pi);
				// Without a stored advertisement, the target is found by a server name built from
				// the peer and the service name, the same way NetServer names its listening
				// socket.
				String socketName = SocketUtilities.buildServerName(pi, name);
				connectionStart = System.currentTimeMillis();
				socket = new TLSocket(domain, socketName, peerID);
			}
		} catch (Exception e) {
			// A failed connect is recorded as costing the full TLSocket timeout before the
			// exception is rethrown.
			pi.setConnectionTime(TLSocket.getTimeout());
			com.belmemex.icelog.Logger.trace(this, "!Connected within: "
					+ domain.getName());
			com.belmemex.icelog.Logger.trace(this, "!Connected to: " + pi.dump());
			com.belmemex.icelog.Logger.trace(this, "!Connected to: "
					+ pi.getServerAddress());
			throw e;
		}

		// Elapsed milliseconds of a successful connect, e.g. started at 1000 and finished at 1250
		// gives 250.
		pi.setConnectionTime(System.currentTimeMillis() - connectionStart);
	}

	/**
	 * @param socket
	 *            This socket will be used.
	 *            May not be null
	 */
	public NetClient(TLSocket socket) {
		super();
		com.belmemex.icelog.Logger.trace(this, "NetClient() of " + this);
		// No connection time is recorded here, because the socket was accepted rather than dialed.
		this.socket = socket;
	}

	/**
	 * @see com.belmemex.p2prs.transport.INetClient#isClosed()
	 */
	public boolean isClosed() {
		return socket.isClosed();
	}

	/**
	 * @see com.belmemex.p2prs.transport.INetClient#close()
	 */
	public void close() throws IOException {
		socket.close();
	}

	/**
	 * @see com.belmemex.p2prs.transport.INetClient#getInputStream()
	 */
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	/**
	 * @see com.belmemex.p2prs.transport.INetClient#getOutputStream()
	 */
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	/**
	 * @see com.belmemex.p2prs.transport.INetClient#setSoTimeout(int)
	 */
	public void setSoTimeout(int to) {
		socket.setSoTimeout(to);
	}
}
