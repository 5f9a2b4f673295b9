package com.belmemex.p2ptl.querypipe;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2ptl.query.IQueryHandler;
import com.belmemex.p2ptl.query.QueryEvent;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Pipe QueryHandler. Deserializes pipe messages received from peers and passes them to the
 * PipeManager. One instance exists per handler id.
 */
public class PipeQueryHandlerImpl implements IQueryHandler {

    private static Log log = LogService.getLog(PipeQueryHandlerImpl.class);

    private static Map<String, IQueryHandler> m_instances = new HashMap<String, IQueryHandler>();

    private String m_handleId;

    @SuppressWarnings("unused")
    private PipeQueryHandlerImpl() {
        /* prevent instantiation */
    }
    
    private PipeQueryHandlerImpl(String handleId) {
        m_handleId = handleId;
    }
    


    public synchronized static IQueryHandler getInstance(String handleId) {
    	IQueryHandler handler = m_instances.get(handleId);
    	if (handler == null) {
    		handler = new PipeQueryHandlerImpl(handleId);
    		m_instances.put(handleId, handler);
    	}
    	
    	return handler;
    }
    
    String getHandlerId() {
    	return m_handleId;
    }

    /**
     * Implementation of the IQueryHandler Process QueryEvent that received from other peer
     *
     * @param query
     * @param queryResponder
     */
    public void processQuery(QueryEvent query, OutputStream queryResponder) {

        Object obj;

        try {
            obj = Util.deserialize(query);
            if (obj instanceof IPipeMessage) {
                IPipeMessage message = (IPipeMessage) obj;
                log.debug(new StringBuilder("processQuery ").append(message).toString());
                ((PipeMessageImpl)message).setTimeStampReceived(System.currentTimeMillis());
                ((PipeMessageImpl)message).setHandler(getHandlerId());
                PipeManager.getInstance().addMessage(message);
            }
        } catch (Throwable ex) {
            log.error("processQuery", ex);
        }
    }

    /**
     * Implementation of the IQueryHandler Process QueryEvent response received from other peer
     *
     * @param query
     */
    public void processResponse(QueryEvent query) {
        Object obj;
        try {
            obj = Util.deserialize(query);
            if (obj instanceof IPipeMessage) {

                IPipeMessage message = (IPipeMessage) obj;

                PipeManager.getInstance().addMessage(message);
            }
        } catch (Throwable ex) {
            log.error("processResponse", ex);
        }
    }
}
