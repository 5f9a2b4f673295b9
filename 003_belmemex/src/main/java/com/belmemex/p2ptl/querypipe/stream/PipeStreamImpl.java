/*
 * Carries one named stream of an IPipe. write sends a WRITE message, and read blocks on the
 * stream's PipeStreamMonitor from PipeManager until a message is handed in or the pipe timeout
 * passes. Each WRITE that is read gets a RESPONCE carrying its message id, and a CLOSE ends the
 * data until open is called. Reads, writes and closes on one instance are serialized by its lock.
 */
package com.belmemex.p2ptl.querypipe.stream;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2ptl.querypipe.IPipe;
import com.belmemex.p2ptl.querypipe.IPipeMessage;
import com.belmemex.p2ptl.querypipe.InvalidMessageTypeException;
import com.belmemex.p2ptl.querypipe.PipeClosedException;
import com.belmemex.p2ptl.querypipe.PipeManager;
import com.belmemex.p2ptl.querypipe.QueryPipeException;
import com.belmemex.p2ptl.querypipe.TimeoutException;
import com.belmemex.p2ptl.querypipe.Util;

/**
 * Manages the pipe send/receive operations.
 * 
 */
public class PipeStreamImpl implements IPipeStream {
	private static Log log = LogService.getLog(PipeStreamImpl.class);
	private IPipe m_pipe;
	private String m_streamId;
	private boolean m_closed = false;
	/**
	 * Set once a CLOSE arrives. From then on, read returns null without waiting, until open clears
	 * it.
	 */
	private boolean m_noDataToRead = false;
	
	public PipeStreamImpl(IPipe p_pipe, String p_streamId) {
		super();
		setPipe(p_pipe);
		m_streamId = p_streamId;
	}

	public String getPipeId() {
		return getPipe().getPipeId();
	}

	public String getPeerName() {
		return getPipe().getPeerName();
	}
	
	public synchronized byte[] read() throws QueryPipeException, TimeoutException, PipeClosedException{
		if (log.isDebugEnabled()){
			log.debug("PipeStreamImpl.read");
		}
		if (isClosed()){
    		throw new PipeClosedException();
    	}
		if (m_noDataToRead){
			return null;
		}
		PipeStreamMonitor streamMonitor = getStreamMonitor();
		// A timeout of 0 or below waits without limit: the monitor calls wait() for negatives, and
		// wait(0) also has no limit.
		streamMonitor.waitPipe(getPipe().getTimeout()); //timeout
		IPipeMessage msg = streamMonitor.getPipeMessage();
		if (log.isDebugEnabled()){
			log.debug("PipeStreamImpl.read msg="+msg);
		}
		// Null means nothing was handed in before the wait ended, or the monitor was closed, which
		// hands in null.
		if (msg == null){
			throw new TimeoutException(" PipeStream timeout: "+getPipe().getTimeout());
		} else {
			if (msg.getError() != null) {
				throw new QueryPipeException(msg.getError());
			} else {
				if (msg.getType() == IPipeMessage.Type.CLOSE){
					m_noDataToRead = true;
					return null;
				}
				if (msg.getType() == IPipeMessage.Type.WRITE){
					// The acknowledgement is sent before the bytes are returned; if sending
					// throws, the message is not returned.
					getPipe().sendMessage(getStreamId(), IPipeMessage.Type.RESPONCE, null, msg.getMessageId());
					if (log.isDebugEnabled()){
						log.debug("PipeStreamImpl.read OK bytes="+Util.bytesNumber(msg.getBytes()));
					}
					return msg.getBytes();
				} 
				throw new InvalidMessageTypeException(msg.getType(), IPipeMessage.Type.WRITE);
			}
		}

	}
	
	public synchronized void write(byte[] p_message, int p_offset, int p_len) throws QueryPipeException, TimeoutException, PipeClosedException {
		if (log.isDebugEnabled()){
			log.debug("PipeStreamImpl.write-"+Util.bytesNumber(p_message));
		}
		if (isClosed()){
    		throw new PipeClosedException();
    	}
		byte[] msg = null;
		// A slice is copied only when it differs from the whole array. write(buf, 2, 5) on a
		// 10-byte buf sends a new 5-byte array, while write(buf, 0, 10) sends buf itself.
		if (p_message != null && p_len >= 0 && (p_offset != 0 || p_message.length != p_len)){
			msg = new byte[p_len];
			System.arraycopy(p_message, p_offset, msg, 0, p_len);
		} else {
			msg = p_message;
		}
		getPipe().sendMessage(getStreamId(), IPipeMessage.Type.WRITE, msg, IPipeMessage.Type.RESPONCE);
		if (log.isDebugEnabled()){
			log.debug("PipeStreamImpl.write OK bytes="+ Util.bytesNumber(p_message));
		}
	}

	private synchronized PipeStreamMonitor getStreamMonitor() {
		 // The monitor is looked up by handler id, peer name and pipe id, then by this stream's
		 // id.
		 return PipeManager.getInstance().getMonitor(getPipe().getPipeSocket().getHandlerId(), getPeerName(), getPipeId(), true)
				 .getStreamMonitor(getStreamId());
	}

	public synchronized void close() throws QueryPipeException, TimeoutException{
		if (log.isDebugEnabled()){
			log.debug("PipeStreamImpl.close"+getStreamId());
		}
		try {
			// Only the writing side sends CLOSE; the reader's read then turns that CLOSE into end
			// of data.
			if ("OUTPUTSTREAM".equals(getStreamId())){
				getPipe().sendMessage(getStreamId(), IPipeMessage.Type.CLOSE, null);
			}
		} finally {
			// In finally, so queued messages for this stream are dropped and the stream is marked
			// closed even when sending CLOSE fails.
			PipeManager.getInstance().removeMessages(getPipe().getPeerName(), getPipe().getPipeId(), getStreamId());
			setClosed(true);		
		}	
	}

	public synchronized String getStreamId() {
		return m_streamId;
	}

	public boolean isClosed() {
		return m_closed;
	}

	private synchronized void setClosed(boolean p_closed) {
		m_closed = p_closed;
	}

	public synchronized IPipe getPipe() {
		return m_pipe;
	}
	
	public synchronized void setPipe(IPipe p_pipe) {
		m_pipe = p_pipe;
	}
	
	public synchronized  void open() {
		m_closed = false;
		m_noDataToRead = false;
	}
}
