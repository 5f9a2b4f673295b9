/*
 * Manages PublisherSession instances through BaseManager. publish turns away peers that are not
 * alive, then, under the lock service keyed by the peer id, asks checkSessionCount to accept the
 * request. The same parameter map reaches createNewSession, which builds the session from the
 * map's "pi" and "proto" entries. The session limit and sleep time come from class properties read
 * once at class load. The client registers as a thread pool listener when built, and in destruct
 * it unregisters and stops every running session.
 */
package com.belmemex.p2prs.client;

import com.belmemex.core.locking.AllreadyInUseException;
import com.belmemex.core.locking.LockHandler;
import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.core.thread.pool.ThreadPoolEvent;
import com.belmemex.core.util.ClassProperties;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.session.BaseManager;
import com.belmemex.p2prs.session.Session;
import com.belmemex.p2ptl.destructive.IDestructive;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Here is an implementation for @{@link IReplicationClient} interface.
 * 
 */
final class ReplicationClientImpl extends BaseManager implements IDestructive, IReplicationClient {

    private static Log log = LogService.getLog(ReplicationClientImpl.class);

    // property group name
    private static final String PROPERTIES_PREFIX = "replicationClient";

    // sleep time property name
    private static final String PROPERTY_SLEEP_TIME = "sleepTime";

    private static final String PROPERTY_MAXSESSIONS = "maxSessions";

    /**
     * Properties are looked up under the replicationClient group, with the keys sleepTime and
     * maxSessions.
     */
    private static ClassProperties properties = ClassProperties.getClassProperties(
            ReplicationClientImpl.class, PROPERTIES_PREFIX, true);
    
    // default sleep time
    private static final long DEFAULT_SLEEP_TIME = 5000L;

    private static final int DEFAULT_MAX_SESSIONS = 1;

    private static long sleepTime = DEFAULT_SLEEP_TIME;

    private static int maxSessions = DEFAULT_MAX_SESSIONS;

    static {

        // Read only once, when the class loads, so later property changes do not reach existing or
        // new instances; the 5000 ms and one-session defaults are passed as fallbacks.
        sleepTime = properties.getLong(PROPERTY_SLEEP_TIME, DEFAULT_SLEEP_TIME);
        maxSessions = properties.getInteger(PROPERTY_MAXSESSIONS,
                DEFAULT_MAX_SESSIONS);

    }

    private IReplicationService service = null;

    ReplicationClientImpl(IReplicationService service) {

        if (log.isDebugEnabled()) {
            RSErrMessage.throwNullPointerException(service);
        }

        if (log.isDebugEnabled()) {
            log.debug("CTOR: " + service.getServiceId());
        }

        this.service = service;

        // destruct undoes this registration; until it is called, the thread pool keeps a reference
        // to this client.
        ThreadPool.getInstance().addThreadPoolListener(this);
    }

    @Override
    protected Session createNewSession(java.util.Map resource)
            throws Exception {

        // The keys "pi" and "proto" must match the ones publish puts into the map.
        PeerInfo peerInfo = (PeerInfo) resource.get("pi");

        MessagingProtocol protocol = (MessagingProtocol) resource.get("proto");

        return new PublisherSession(service, this, peerInfo, protocol);
    }

    protected void finishSession(Session resource) {

    }

    @Override
    protected void processManager() throws Exception {

    }

    /**
     * Being synchronized, publish calls on one client run one at a time, on top of the per-peer
     * lock below.
     */
    public synchronized boolean publish(final PeerInfo peerInfo,
            final MessagingProtocol protocol) {

        try {

            if (!peerInfo.isAlive()) {

                if (log.isDebugEnabled()) {
                    log.debug("ReplicationClient Peer is not alive for pi: " +
                            peerInfo + " message:" + protocol);
                }
                return false;
            }

            final String key = peerInfo.getId();

            // The map carries the lock key plus the peer and protocol that later reach
            // createNewSession.
            java.util.Map resource = new HashMap();
            resource.put("key", key);
            resource.put("pi", peerInfo);
            resource.put("proto", protocol);

            // Runs the handler under the lock service with the peer id as lock key; the handler's
            // Boolean becomes the result, TRUE only when checkSessionCount accepted the request.
            Boolean result = (Boolean)SystemRegistry.getLockService().execute(resource,
                    new LockHandler() {
                        public Object doSingleSynch(java.util.Map param)
                                throws Exception {

                            String key = (String) param.get("key");

                            if (checkSessionCount(key, param)) {

                                return Boolean.TRUE;
                            }
                            return Boolean.FALSE;
                        }
                    }, key);

            return result.booleanValue();

        } catch (AllreadyInUseException ae) {

            if (log.isDebugEnabled()) {
                log.debug("PUBLISHER locked peerinfo: " +
                        protocol.getPeerInfo().getId(), ae);
            }

        } catch (Exception oe) {

            log.error("PUBLISHER " + protocol.getPeerInfo().getId(), oe);

        }
        return false;
    }

    @Override
    public void workerWillBeActivated(ThreadPoolEvent event) {

    }
    
    @Override
    public boolean existsReadyPublisher() {
    	// Returns true whatever state the sessions are in.
    	return true;
    }
    
    @Override
    public boolean existsRunning() {
        // iterator over started sessions
        for (Iterator sessions = getStartedSessions().values().iterator();
             sessions.hasNext();) {
            PublisherSession element = (PublisherSession) sessions.next();
            if (element.isRunning()) {
                return true;
            }
        }
        return false;
    }

    public void destruct() {

        // The client first unregisters from the thread pool, then calls stop only on sessions that
        // are still running.
        ThreadPool.getInstance().removeThreadPoolListener(this);

        for (Iterator sessions = getStartedSessions().values().iterator(); sessions.hasNext();) {

            PublisherSession element = (PublisherSession) sessions.next();

            if (element.isRunning()) {

                element.stop();
            }
        }
    }

    /**
     * Both getters return the static values loaded at class load, shared by every instance.
     */
    @Override
    protected int getMaxSessions() {

        return maxSessions;
    }

    @Override
    protected long getSleepTime() {

        return sleepTime;
    }
}
