/*
 * Provides a process-wide endpoint that sends serialized objects to a peer GUID and deserializes
 * incoming queries into transfer objects for TransferObjectProcessor. getInstance creates the
 * query endpoint lazily while the transport is not stopped. send throws if that endpoint was never
 * created, so getInstance must run before any send. A static stop flag makes send return false and
 * drops incoming queries until start is called again.
 */
package com.belmemex.workplace.services.im.transport.tl;

import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.p2ptl.query.IQueryHandler;
import com.belmemex.p2ptl.query.IQueryResponse;
import com.belmemex.p2ptl.query.QueryEvent;
import com.belmemex.p2ptl.query.QueryMessangerEndpointImpl;
import com.belmemex.p2ptl.querypipe.Util;
import com.belmemex.workplace.services.im.transport.ITransferObject;
import com.belmemex.workplace.services.im.transport.TransferObjectProcessor;

import java.io.OutputStream;

public class BaseTransport implements IQueryHandler {
    /**
     * Shared endpoint; stays null until createQueryResponse succeeds, and also serves as the lock
     * pairing makeQuery with sendQuery.
     */
    private static IQueryResponse response;
    private static final BaseTransport transport = new BaseTransport();
    private static final String IM_TRANSPORT_UID = "<IM TRANSPORT UID>";
    /**
     * Static, so stop and start on the single instance affect every caller.
     */
    private static boolean isStopped = false;

    private BaseTransport() {}

    public static BaseTransport getInstance() {
        // While stopped, no endpoint is created; if start is called later without another
        // getInstance, send throws IllegalStateException when no endpoint existed yet.
        if (!isStopped) {
            createQueryResponse();
        }
        return transport;
    }

    private static synchronized void createQueryResponse() {
        // The synchronized method plus the null check ensure the endpoint is built only once, even
        // when several threads call getInstance together.
        if (null == response) {
            try {
                response = new QueryMessangerEndpointImpl(IM_TRANSPORT_UID, PrimaryDomain.getInstance(), transport, false);
            } catch (Exception exception) {
                throw new RuntimeException("Was not able to create QueryResponse");
            }
        }
    }

    public boolean send(byte[] objectContent, String receiverGUID) {
        if (!isStopped) {
            if (null == response) {
                throw new IllegalStateException("Create Response before");
            }
            // makeQuery loads content into the endpoint and sendQuery sends it, so both run under
            // one lock to keep another thread's content from being sent in between.
            synchronized (response) {
                response.makeQuery(objectContent);
                try {
                    response.sendQuery(receiverGUID, 1L);
                    return true;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void processQuery(QueryEvent event, OutputStream outputStream) {
        if (!isStopped) {
            try {
                // Any deserialization or processing failure is rethrown unchecked to the calling
                // query layer.
                TransferObjectProcessor.getInstance().processIncoming((ITransferObject) Util.deserialize(event));
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
        }
    }

    public void stop() {
        isStopped = true;
    }

    public void start() {
        isStopped = false;
    }

    @Override
    public void processResponse(QueryEvent event) {
    }

}
