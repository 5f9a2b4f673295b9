/*
 * A single-slot handoff between a thread waiting in waitPipe and one delivering through
 * notifyPipe; the waiter then takes the message with getPipeMessage.
 */
package com.belmemex.p2ptl.querypipe.stream;

import com.belmemex.p2ptl.querypipe.IPipeMessage;
import com.belmemex.p2ptl.querypipe.PipeClosedException;

public class PipeStreamMonitor {
	private String m_streamId;
	/**
	 * Holds at most one message; a second notifyPipe before the take replaces the first.
	 */
	private IPipeMessage m_pipeMessage;
	private boolean m_closed = true;
	private boolean m_waited = false;
	
	public PipeStreamMonitor(String p_streamId) {
		super();
		m_streamId = p_streamId;
	}
	
	public synchronized IPipeMessage getPipeMessage() throws PipeClosedException {
		IPipeMessage msg = m_pipeMessage;
		// Cleared on take, so the same message is never returned twice.
		m_pipeMessage = null;
		return msg;
	}

	public synchronized void setPipeMessage(IPipeMessage p_pipeMessage) throws PipeClosedException {
		m_pipeMessage = p_pipeMessage;
	}
	
	public synchronized void notifyPipe(IPipeMessage p_pipeMessage) throws PipeClosedException {
		setPipeMessage(p_pipeMessage);
		setWaited(false);
		notify();
	}

	public synchronized void waitPipe(long p_timeout) throws PipeClosedException {
		// Clears the slot first, so a message delivered before the wait began is dropped.
		setPipeMessage(null);
		boolean interrupt;
		do {
			try {
				interrupt = false;
				setWaited(true);
				if (p_timeout < 0) {
					wait();
				} else {
					wait(p_timeout);
				}
			} catch (InterruptedException ie) {
				interrupt = true;
			}
		} while (interrupt);
	}	

	public synchronized String getStreamId() {
		return m_streamId;
	}

	public synchronized boolean isClosed() {
		return m_closed;
	}

	private synchronized void setClosed(boolean p_closed) {
		m_closed = p_closed;
	}
	
	public synchronized void close() {
		m_pipeMessage = null;
		m_waited = false;
		try {
			// Wakes one waiting reader, which then takes null and reports a timeout.
			notifyPipe(null);
		} catch (Exception e) {		}
		setClosed(true);
	}
	

	public synchronized void open() {
		m_pipeMessage = null;
		setClosed(false);
	}

	public synchronized boolean isWaited() {
		return m_waited;
	}

	private synchronized void setWaited(boolean p_waited) {
		m_waited = p_waited;
	}
	
	
}
