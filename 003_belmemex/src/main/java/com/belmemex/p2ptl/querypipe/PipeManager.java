/*
 * Routes incoming pipe messages to the readers waiting in this process. addMessage swaps the input
 * and output stream ids, queues the message and runs checkMessageQueue, which a daemon thread also
 * reruns every 50 ms; a message is handed to the stream monitor registered under its handler, peer
 * and pipe only while that monitor is waiting, and otherwise stays queued. Queued messages expire
 * after m_keepInQueueTime, and closePipe drops a pipe's monitor, message id counter and queued
 * messages together. One instance is built when the class loads and shared through getInstance;
 * most queue, monitor and counter methods lock it.
 */
package com.belmemex.p2ptl.querypipe;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2ptl.querypipe.stream.PipeStreamMonitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PipeManager {

	private static Log log = LogService.getLog(PipeManager.class);

	private static PipeManager m_instance = new PipeManager();

	/**
	 * One PipeMonitor per key built by getMonitorKey from handler, peer and pipe id.
	 */
	private Map<String, PipeMonitor> m_monitors = new HashMap<String, PipeMonitor>();

	/**
	 * Last message id handed out for each such key.
	 */
	private Map<String, Long> m_indexes = new HashMap<String, Long>();

	private List<IPipeMessage> m_messageQueue = new LinkedList<IPipeMessage>();

	private String m_peerName;

	/**
	 * Two minutes in milliseconds, measured from each message's received time stamp.
	 */
	private long m_keepInQueueTime = 1000 * 60 * 2;

	private SystemMonitor m_systemMonitor = new SystemMonitor();

	private Thread m_systemMonitorThread;
	
	/**
	 * Shared buffer guarded by its own lock, since getMonitorKey itself is not synchronized.
	 */
	private final StringBuilder sb = new StringBuilder();

	protected PipeManager() {
		m_systemMonitorThread = new Thread(m_systemMonitor);
		m_systemMonitorThread.setDaemon(true);
		m_systemMonitorThread.start();
	}

	public static PipeManager getInstance() {
		return m_instance;
	}
	
	String getMonitorKey(String handler, String peerName, String pipeId) {
		String key;
		
		synchronized (sb) {
			sb.setLength(0);
			// For handler h1, peer peerA and pipe p7 the key is h1-peerA-p7.
			key = sb.append(handler).append("-").append(peerName).append("-").append(pipeId).toString();
		}
		
		return key;
	}

	public synchronized PipeMonitor getMonitor(String handler, String peerName, String pipeId, boolean create) {

		String monitorKey = getMonitorKey(handler, peerName, pipeId);
		PipeMonitor monitor = m_monitors.get(monitorKey);
		if (monitor != null) {
			return monitor;
		}

		// Without create, a missing monitor yields null, which checkMessageQueue treats as no
		// reader for that pipe.
		if (create) {
			monitor = new PipeMonitor();
			m_monitors.put(monitorKey, monitor);
		}

		return monitor;
	}

	public synchronized void removeMonitor(String handler, String peerName, String pipeId) {
		String monitorKey = getMonitorKey(handler, peerName, pipeId);
		m_monitors.remove(monitorKey);
	}

	public synchronized void closePipe(String handler, String peerName, String pipeId) {
		String monitorKey = getMonitorKey(handler, peerName, pipeId);
		// The finally keeps the counter and monitor removed even if clearing the queue throws; a
		// later message id for the same key starts again at 1.
		try {
			removeMessages(peerName, pipeId);
		} finally {
			m_indexes.remove(monitorKey);
			m_monitors.remove(monitorKey);
		}
	}

	public synchronized long getNextIndex(String handler, String peerName, String pipeId) {
		String monitorKey = getMonitorKey(handler, peerName, pipeId);

		// The first call for a key returns 1, the next 2, and so on until closePipe removes the
		// key.
		long index = 1;

		Long lastIndex = m_indexes.get(monitorKey);
		if (lastIndex != null) {
			index = lastIndex.longValue() + 1;
		}

		m_indexes.put(monitorKey, Long.valueOf(index));
		return index;
	}

	public static String getUniqueId(String streamId) {
		if (streamId == null) {
			return null;
		}
		// Returns the text after the last dash: a-b-c gives c, and because split drops trailing
		// empty parts, a-b- gives b.
		String[] temp = streamId.split("-");
		return temp[temp.length - 1];
	}

	public synchronized void addMessage(IPipeMessage message) {

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("PipeManager.addMessage - ").append(
					message.getStreamId()).append("-").append(
					message.getType()).append(" -> pipe=").append(
					message.getPipeId()).toString());
		}

		// the remote side's input stream is our output stream and vice versa
		if (message.getStreamId().equals("INPUTSTREAM")) {
			message.setStreamId("OUTPUTSTREAM");
		} else if (message.getStreamId().equals("OUTPUTSTREAM")) {
			message.setStreamId("INPUTSTREAM");
		}

		m_messageQueue.add(message);
		checkMessageQueue();
	}

	public synchronized void checkMessageQueue() {

		IPipeMessage message = null;
		String peerName = null;
		String pipeId = null;
		String streamId = null;
		String handler = null;

		Set<Integer> removeIndexes = null;
		for (int i = 0; i < m_messageQueue.size(); i++) {

			message = m_messageQueue.get(i);
			peerName = message.getPeerName();
			pipeId = message.getPipeId();
			streamId = message.getStreamId();
			handler = message.getHandler();
			
			// OPEN requests are delivered to the server socket waiting for new pipes
			if (message.getType() == IPipeMessage.Type.OPEN) {
				// Relies on the peer name set by PipeServerSocket's constructor.
				peerName = getPeerName();
				pipeId = PipeServerSocket.WAIT_FOR_OPEN;
			}

			PipeMonitor monitor = PipeManager.getInstance().getMonitor(handler, peerName, pipeId,
					false);

			if (monitor != null) {
				PipeStreamMonitor streamMonitor = monitor
						.getStreamMonitor(streamId);

				// Only a waiting reader gets the message; otherwise it stays for a later pass
				// until it expires.
				if (streamMonitor.isWaited()) {
					if (log.isDebugEnabled()) {
						log.debug(new StringBuilder("Pipe notified ").append(
								pipeId).toString());
					}

					try {
						// A failing notify is logged, and the message is still removed.
						streamMonitor.notifyPipe(message);
					} catch (Exception ex) {
						log.error("PipeManager", ex);
					}

					if (removeIndexes == null) {
						removeIndexes = new HashSet<Integer>();
					}

					removeIndexes.add(i);
				}
			} else if (message.getType() == IPipeMessage.Type.CLOSE) {

				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("Pipe ").append(pipeId)
							.append(" CLOSE Message -> close").toString());
				}

				if (removeIndexes == null) {
					removeIndexes = new HashSet<Integer>();
				}

				// With no monitor for it, a CLOSE is removed together with every earlier queued
				// message for the same pipe, peer and stream.
				removeIndexes.add(i);
				for (int k = 0; k < i; k++) {

					IPipeMessage testMessage = m_messageQueue.get(k);
					if (message.getPipeId().equals(testMessage.getPipeId())
							&& message.getPeerName().equals(
									testMessage.getPeerName())
							&& message.getStreamId().equals(
									testMessage.getStreamId())) {

						removeIndexes.add(k);
					}
				}
			}

			// Any message, delivered or not, is dropped once older than the keep time; the set
			// absorbs an index marked twice.
			if (System.currentTimeMillis()
					- message.getTimeStampReceived() > getKeepInQueueTime()) {
				if (removeIndexes == null) {
					removeIndexes = new HashSet<Integer>();
				}

				removeIndexes.add(i);
			}
		}

		if (removeIndexes != null) {
			// Removing from the end keeps the lower indexes in the set pointing at the same
			// messages.
			for (int index = m_messageQueue.size() - 1; index >= 0; index--) {
				if (removeIndexes.contains(index)) {
					m_messageQueue.remove(index);
				}
			}
		}
	}

	public String getPeerName() {
		return m_peerName;
	}

	public void setPeerName(String m_peerName) {
		this.m_peerName = m_peerName;
	}

	public long getKeepInQueueTime() {
		return m_keepInQueueTime;
	}

	public void setKeepInQueueTime(long m_keepInQueueTime) {
		this.m_keepInQueueTime = m_keepInQueueTime;
	}

	public synchronized void removeMessages(String peerId, String pipeId, String streamId) {
		if (peerId == null || pipeId == null || streamId == null) {
			return;
		}

		IPipeMessage message;
		String messagePeerId;
		String messagePipeId;
		String messageStreamId;
		// Walks backwards so removals do not shift entries still to be checked.
		for (int i = m_messageQueue.size() - 1; i >= 0; i--) {
			message = m_messageQueue.get(i);
			messagePeerId = message.getPeerName();
			messagePipeId = message.getPipeId();
			messageStreamId = message.getStreamId();

			if (peerId.equals(messagePeerId) && pipeId.equals(messagePipeId)
					&& streamId.equals(messageStreamId)) {
				m_messageQueue.remove(i);
			}
		}
	}

	/**
	 * Not synchronized itself; closePipe calls it while holding the manager lock.
	 */
	public void removeMessages(String peerId, String pipeId) {
		if (peerId == null || pipeId == null) {
			return;
		}

		IPipeMessage message;
		String messagePeerId;
		String messagePipeId;
		for (int i = m_messageQueue.size() - 1; i >= 0; i--) {
			message = m_messageQueue.get(i);
			messagePeerId = message.getPeerName();
			messagePipeId = message.getPipeId();

			if (peerId.equals(messagePeerId) && pipeId.equals(messagePipeId)) {
				m_messageQueue.remove(i);
			}
		}
	}

	class SystemMonitor implements Runnable {

		private boolean m_stop = false;

		/**
		 * Loops until setStop(true), logging failures so one bad pass does not end the thread; an
		 * interrupt only cuts the 50 ms pause short.
		 */
		public void run() {
			while (!isStop()) {
				try {
					checkMessageQueue();
					
				} catch (Exception ex) {
					log.error("PipeManager", ex);
				}

				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		}

		public synchronized boolean isStop() {
			return m_stop;
		}

		public synchronized void setStop(boolean m_stop) {
			this.m_stop = m_stop;
		}
	}

}
