/*
 * Singleton for the whole process that carries serialized replica bitmask updates between peers
 * over a query messenger endpoint. getInstance creates the shared endpoint on first use unless the
 * channel is stopped. send passes data as a query to one remote peer. An incoming query is read in
 * full, deserialized into a ReplicaBitMaskInfo list and handed to
 * ReplicaPieceProcessor.updateReplicaMask. The static isStopped flag, set by stop and cleared by
 * start, makes send return false and processQuery ignore its input.
 */
package com.belmemex.p2prs.channel;

import com.belmemex.p2prs.replica.ReplicaBitMaskInfo;
import com.belmemex.p2prs.sync.ReplicaBitMaskInfoBuffer;
import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.p2ptl.query.IQueryHandler;
import com.belmemex.p2ptl.query.IQueryResponse;
import com.belmemex.p2ptl.query.QueryEvent;
import com.belmemex.p2ptl.query.QueryMessangerEndpointImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ReplicaPieceControlChannel implements IQueryHandler {

    private static final ReplicaPieceControlChannel instance = new ReplicaPieceControlChannel();
    private static final String                     IM_TRANSPORT_UID         = "<ReplicaPieceControlChannel_TRANSPORT_UID>";
    private static volatile boolean                 isStopped                = false;
    /**
     * Built once by createQueryResponse and shared by every send. It is also the lock that keeps
     * the makeQuery and sendQuery of one message together.
     */
    private static IQueryResponse response;

    private ReplicaPieceControlChannel() { }

    public static ReplicaPieceControlChannel getInstance() {
        if (!isStopped) {
            createQueryResponse();
        }

        return instance;
    }

    /**
     * Synchronized so that concurrent getInstance calls build at most one endpoint. If creation
     * fails, an unchecked exception is thrown and response stays null, so the next getInstance
     * call tries again.
     */
    private static synchronized void createQueryResponse() {
        if (response == null) {
            try {
                response =
                    new QueryMessangerEndpointImpl(IM_TRANSPORT_UID, PrimaryDomain.getInstance(), instance, false);
            } catch (Exception e) {
                throw new RuntimeException("Was not able to create QueryResponse");
            }
        }
    }

    public boolean send(byte[] data, String remotePeerId) {
        if (isStopped) {
            return false;
        }

        if (response == null) {
            throw new IllegalStateException("Create Response before");
        }

        synchronized (response) {
            response.makeQuery(data);
            try {
                response.sendQuery(remotePeerId);
    
                // The one-second pause happens while the response lock is held, so any other send
                // waits at least that long after this one.
                Thread.sleep(1000);
    
                return true;
            } catch (Exception e) {
                e.printStackTrace();
    
                return false;
            }
        }
    }

    @Override
    public void processQuery(QueryEvent queryEvent, OutputStream addTo) {
        if (isStopped) {
            return;
        }

        try {
            byte[] query = read(queryEvent.getQuery());
            List<ReplicaBitMaskInfo> list = ReplicaBitMaskInfoBuffer.deserealizeMetadata(query);
            ReplicaPieceProcessor.updateReplicaMask(list);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }   
    }

    @Override
    public void processResponse(QueryEvent queryEvent) {
    }

    private static byte[] read(InputStream is) throws IOException {
        byte[] bufer = new byte[1024];
        int readed = 0;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Reads in 1024-byte chunks until read returns 0 or -1. The whole query is collected in
        // memory before it is deserialized.
        while ((readed = is.read(bufer)) > 0) {
            baos.write(bufer, 0, readed);
        }

        return baos.toByteArray();    
    }

    public void stop() {
        isStopped = true;
    }

    public void start() {
        isStopped = false;
    }

}
