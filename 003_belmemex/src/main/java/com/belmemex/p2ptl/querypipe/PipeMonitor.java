/*
 * Holds one PipeStreamMonitor per stream id of a single pipe, created on first request, and can
 * close all of them.
 */
package com.belmemex.p2ptl.querypipe;

import com.belmemex.p2ptl.querypipe.stream.PipeStreamMonitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PipeMonitor {

	private Map<String, PipeStreamMonitor> m_streamMonitors = new HashMap<String, PipeStreamMonitor>();

	public PipeMonitor() {
	}

	/**
	 * A null id yields null; repeated calls with the same id return the same monitor, so the
	 * reader and PipeManager meet on one object.
	 */
	public synchronized PipeStreamMonitor getStreamMonitor(String streamId) {
		if (streamId == null) {
			return null;
		}

		PipeStreamMonitor monitor = m_streamMonitors.get(streamId);
		if (monitor == null) {
			monitor = new PipeStreamMonitor(streamId);
			m_streamMonitors.put(streamId, monitor);
		}

		return monitor;
	}
	
	
	public synchronized void close() {
		String key;
		for (Iterator<String> iterator = m_streamMonitors.keySet()
				.iterator(); iterator.hasNext();) {
			key = iterator.next();
			m_streamMonitors.get(key).close();
		}
	}
}
