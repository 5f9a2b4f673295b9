/*
 * Server side of a service's control channel. It registers a QueryResponse under the name built
 * from the service id, with itself as the query handler, and passes the text of each incoming
 * query to a new SubcriberHandleReplicas. ControlChannelClient builds its own QueryResponse on the
 * same name. destruct releases the underlying QueryResponse.
 */
package com.belmemex.p2prs.channel;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.query.IQueryHandler;
import com.belmemex.p2ptl.query.QueryEvent;
import com.belmemex.p2ptl.query.QueryResponse;

import java.io.IOException;
import java.io.OutputStream;

public class ReplicationControlChannel implements IQueryHandler, IDestructive {

    private static final Log   log = LogService.getLog(ReplicationControlChannel.class);

    private final QueryResponse  queryResponse;
    private final IReplicationService replicationService;

    public ReplicationControlChannel(IReplicationService servicePtr) throws IOException, InterruptedException {
        queryResponse = new QueryResponse(ReplicationControlChannel.buildControlChannelName(servicePtr.getServiceId()).toString(),
                                          servicePtr.getDomain(), this, true);
        replicationService = servicePtr;
    }


    @Override
    public void processQuery(QueryEvent queryEvent, OutputStream addTo) {
        SubcriberHandleReplicas handleReplicas = new SubcriberHandleReplicas(replicationService);
        try {
            // Each query gets a new handler, but the record of replicas already being handled is
            // static, so duplicates are still caught across queries. An IOException is logged and
            // rethrown as an unchecked exception.
            handleReplicas.handleReplicas(queryEvent.toString());
        } catch (IOException e) {
            log.error(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @Override
    public void processResponse(QueryEvent queryEvent) {
        log.warn("We do not expect any response!");
    }

    /**
     * For service id S1 the name is "CTRL Channel-S1". The client and the server must both build
     * the name this way to reach the same channel.
     */
    public static final StringBuffer buildControlChannelName( final String serviceId ){
        StringBuffer stringBuffer = new StringBuffer(128);
        stringBuffer.append("CTRL Channel-").append( serviceId );
        return stringBuffer;
    }

    @Override
    public void destruct() {
        queryResponse.destruct();
    }

}
