/*
 * Presents an IPipe as an INetClient. Close, closed state and timeout go straight to the pipe, and
 * each stream getter wraps the pipe's INPUTSTREAM or OUTPUTSTREAM stream in a new adapter.
 */
package com.belmemex.p2ptl.querypipe.stream;

import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2ptl.querypipe.IPipe;
import com.belmemex.p2ptl.querypipe.QueryPipeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PipeNetClient implements INetClient {
	private IPipe m_pipe;
	
	public PipeNetClient(IPipe p_pipe) {
		super();
		m_pipe = p_pipe;
	}

	public boolean isClosed(){
		return m_pipe.isClosed();
	}
	
	public void close() throws IOException{
		try {
			m_pipe.close();
		} catch (QueryPipeException e) {
			throw new IOException(e.toString());
		}
	}
	
	public void setSoTimeout(int p_timeout){
		// The pipe's timeout is the limit PipeStreamImpl.read waits for each message.
		m_pipe.setTimeout(p_timeout);
	}
	
	public InputStream getInputStream() throws IOException {
		try {
			return new PipeInputStream(m_pipe.getStream("INPUTSTREAM"));
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}
	
	public OutputStream getOutputStream() throws IOException {
		try {
			return new PipeOutputStream(m_pipe.getStream("OUTPUTSTREAM"));
		} catch (QueryPipeException e) {
			throw new IOException(e.toString());
		}
	}
}
