/*
 * Listens for incoming connections and returns each one as an INetClient.
 */
package com.belmemex.p2prs.transport;

import java.io.IOException;

public interface INetServer {

	public INetClient accept() throws IOException;

	public void close() throws IOException;

	public boolean isClosed();

}
