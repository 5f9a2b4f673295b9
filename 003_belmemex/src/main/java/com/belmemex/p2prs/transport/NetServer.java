package com.belmemex.p2prs.transport;

import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.socket.SocketUtilities;
import com.belmemex.p2ptl.socket.TLServerSocket;

import java.io.IOException;

public final class NetServer implements INetServer {

	/** Server socket. */
	private volatile TLServerSocket socket = null;

	/**
	 * @param domain
	 *            may not be null
	 * @param name
	 *            may not be null
	 * @param pi
	 *            PeerInfo may not be null
	 * @param isPrivate
	 *            do we have to use the secure unicast transport ?
	 * @throws IOException
	 *             a general exception.
	 */
	public NetServer(IDomain domain, String name, PeerInfo pi, boolean isPrivate)
			throws IOException {
		super();
		RSErrMessage.throwNullPointerException(domain);
		RSErrMessage.throwNullPointerException(name);
		RSErrMessage.throwNullPointerException(pi);

		// Give a right value to the String variable depending of isPrivate
		// boolean
		String actual = "JxtaUnicast";
		// The transport name depends only on isPrivate.
		if (isPrivate) {
			actual = "JxtaUnicastSecure";
		}

		// This uses the same naming as the NetClient fallback, so a client without a stored server
		// address reaches this server by name.
		String socketName = SocketUtilities.buildServerName(pi, name);
		this.socket = new TLServerSocket(domain, socketName, actual);
	}

	/**
	 * @see com.belmemex.p2prs.transport.INetServer#accept()
	 */
	public INetClient accept() throws IOException {
		// Wraps the accepted TLSocket with the socket constructor, so no connection time is
		// recorded for incoming peers.
		return new NetClient(socket.accept());
	}

	/**
	 * @see com.belmemex.p2prs.transport.INetServer#close()
	 */
	public void close() throws IOException {
		socket.close();
	}

	/**
	 * 
	 * @see com.belmemex.p2prs.transport.INetServer#isClosed()
	 */
	public boolean isClosed() {
		return socket.isClosed();
	}

	@Override
	public String toString() {
		return this.socket.toString();
	}
}
