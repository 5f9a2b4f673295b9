/*
 * Adapts an IPipeStream to an OutputStream in which each array write goes out as one pipe message.
 */
package com.belmemex.p2ptl.querypipe.stream;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.io.IOException;
import java.io.OutputStream;

public class PipeOutputStream extends OutputStream {
	private static Log log = LogService.getLog(PipeInputStream.class);
	private IPipeStream m_pipeStream;
		
	public PipeOutputStream(IPipeStream p_pipeStream) {
		super();
		m_pipeStream = p_pipeStream;
	}

	@Override
	public synchronized void write(int p_b) throws IOException {
		if (log.isDebugEnabled()){
			log.debug("PipeOutputStream.ERROR write(int p_b)");
		}
		// Single bytes are always refused. write(byte[]) still works, because OutputStream routes
		// it to the three-argument form below.
		throw new IOException("Please use write(byte b[], int off, int len).");
	}
	
	@Override
	public void write(byte b[], int off, int len) throws IOException {
		try {
			if (log.isDebugEnabled()){
				log.debug("PipeOutputStream.write #bytes "+len);
			}
			// Message boundaries follow write calls, so wrapping this in a buffered stream changes
			// how bytes are split into messages.
			m_pipeStream.write(b, off, len);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public synchronized void close() throws IOException {
		try {
			if (log.isDebugEnabled()){
				log.debug("PipeOutputStream.close");
			}
			m_pipeStream.close();
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}	
}
