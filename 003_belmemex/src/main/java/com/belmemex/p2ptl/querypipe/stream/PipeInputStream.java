/*
 * Adapts an IPipeStream to a byte-at-a-time InputStream. It holds the last message read and hands
 * out its bytes until they run out, then reads the next message.
 */
package com.belmemex.p2ptl.querypipe.stream;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2ptl.querypipe.PipeClosedException;
import com.belmemex.p2ptl.querypipe.TimeoutException;
import com.belmemex.p2ptl.querypipe.Util;

import java.io.IOException;
import java.io.InputStream;

public class PipeInputStream extends InputStream {
	private static Log log = LogService.getLog(PipeInputStream.class);
	/**
	 * Masks a signed byte to 0..255, so that byte -1 becomes 255 and data is never mistaken for
	 * the -1 end marker.
	 */
	private int mask = 0xff;
	private IPipeStream m_pipeStream;
	private byte[] m_bytes;
	private int m_pos;
	
	public PipeInputStream(IPipeStream p_pipeStream) {
		super();
		m_pos = 0;
		m_pipeStream = p_pipeStream;
	}

	@Override
	public synchronized int read() throws IOException {
		// m_pos is the index of the last byte returned. For a 3-byte message it goes 0, 1, 2, and
		// when it reaches 2 the next call fetches a new message.
		if (m_bytes == null || m_pos >= (m_bytes.length-1)){
			m_pos = -1;
			m_bytes = null;
			try {
				m_bytes = m_pipeStream.read();
				log.debug("PipeInputStream.read - "+Util.bytesNumber(m_bytes));	
			} catch (TimeoutException e) {
				log.debug("PipeInputStream.read - timeout");	
				return -1;
			} catch (PipeClosedException e) {
				log.debug("PipeInputStream.read - closed");	
				return -1;
			} catch (Exception e) {
				log.debug("PipeInputStream.read - exception - "+e);
				throw new IOException(e.getMessage());
			}
			// A null message, which PipeStreamImpl returns after a CLOSE, also means end of
			// stream.
			if (m_bytes == null){
				return -1;
			}
		}
		m_pos++;
		return ((int) m_bytes[m_pos]) & mask;
	}
	
	@Override
	public synchronized void close() throws IOException {
		try {
			log.debug("PipeInputStream.close");
			m_pos = -1;
			m_bytes = null;
			m_pipeStream.close();
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}	
}
