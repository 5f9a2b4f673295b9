/*
 * A byte-stream connection with a timeout and close state, plus the default buffer size and
 * timeout shared by its users.
 */
package com.belmemex.p2prs.transport;

import com.belmemex.p2ptl.socket.TLSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface INetClient {

	/** Default byte array buffer size. */
	public final static int DEFAULT_STREAM_BUFF_SIZE = TLSocket.getDefaultStreamBufferSize();

	/** Default socket timeout. */
	public final static int DEFAULT_SO_TIMEOUT = 1 * 60 * 1000;
	
	
	public boolean isClosed();

	public void close() throws IOException;

	public void setSoTimeout(int soTimeout);

	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;
	
	
	
}
