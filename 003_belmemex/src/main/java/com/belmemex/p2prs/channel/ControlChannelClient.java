/*
 * Hands out one QueryResponse, bound to the service's control channel name, domain and queue
 * manager, to one caller at a time. getQueryResponse marks it as taken and returns null until
 * release clears the flag, so every caller must call release after use.
 */
package com.belmemex.p2prs.channel;

import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2ptl.query.QueryResponse;

import java.io.IOException;

public class ControlChannelClient {

	private final QueryResponse queryResponse;
	private volatile boolean isUsed = false;

	public ControlChannelClient(final IReplicationService service) throws IOException, InterruptedException {
		String channelName = ReplicationControlChannel.buildControlChannelName(service.getServiceId()).toString();
		queryResponse = new QueryResponse(channelName, service.getDomain(), service.getQueueManager(), false);
	}

	public synchronized QueryResponse getQueryResponse() {
		if (isUsed) {
			return null;
		}
		isUsed = true;
		return queryResponse;
	}

	public void release() {
		this.isUsed = false;
	}

}
