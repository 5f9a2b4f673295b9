package com.belmemex.p2ptl.query;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.protocol.Base64;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.platform.KnownPeers;
import com.belmemex.p2ptl.platform.PeerInformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import net.jxta.discovery.DiscoveryService;
import net.jxta.impl.protocol.ResolverQuery;
import net.jxta.protocol.PeerAdvertisement;
import net.jxta.protocol.ResolverQueryMsg;
import net.jxta.protocol.ResolverResponseMsg;
import net.jxta.protocol.RouteAdvertisement;
import net.jxta.resolver.QueryHandler;
import net.jxta.resolver.ResolverService;

/**
 * @page qm JXTA query pattern
 * 
 * Query/response over the JXTA resolver service of a domain. The handler id names the
 * resolver handler: a query sent by one peer reaches {@link IQueryHandler#processQuery} of
 * the handler with the same id on the addressed peers, and whatever that handler writes to
 * its output stream comes back to {@link IQueryHandler#processResponse} on the sender.
 * <p>
 * A query is set once with makeQuery() and may then be sent several times. The destination
 * of sendQuery() is null to propagate the query to the whole domain, a JXTA peer id
 * ("urn:jxta:...") or a peer name, which is looked up in {@link KnownPeers} and then in the
 * domain's peer advertisements.
 */
public class QueryResponse extends BaseQueryResponse implements IDestructive {

	private static Log log = LogService.getLog(QueryResponse.class);

	/** Prefix of a JXTA id; any other destination is a peer name. */
	static final String JXTA_ID_PREFIX = "urn:jxta:";

	/** Shortest wait for a remote peer advertisement when a peer name is looked up. */
	static final long DISCOVERY_WAIT = 3000L;

	/** Pause between local cache checks while waiting for a remote peer advertisement. */
	private static final long DISCOVERY_POLL = 100L;

	/** Resolver handler name. */
	private final String handlerId;

	/** The domain's resolver. */
	private final ResolverService resolver;

	/** Bridge from the resolver to the user's handler. */
	private final QueryHandler resolverHandler = new ResolverHandler();

	/** The query sent by sendQuery(). */
	private volatile byte[] query = null;

	/** Id of the last query. */
	private int queryId = 0;

	/** The handler is registered with the resolver. */
	private volatile boolean callbackEnabled = false;

	/** Queries are sent and handled also while the domain is disabled. */
	private volatile boolean forceOperateIfDomainOff = false;

	/**
	 * Creates the query/response and registers its handler with the domain's resolver.
	 * 
	 * @param handlerId the resolver handler name, the same on all peers
	 * @param domain the domain
	 * @param handler the handler of incoming queries and responses
	 * @param waitAvailability wait (for a while) until the domain is connected to a rendezvous
	 * @throws IOException if the domain has no resolver
	 * @throws InterruptedException if interrupted while waiting for the rendezvous
	 */
	public QueryResponse(String handlerId, IDomain domain, IQueryHandler handler, boolean waitAvailability)
			throws IOException, InterruptedException {
		super(handlerId, domain, handler);

		if (domain.getPeerGroup() == null || domain.getPeerGroup().getResolverService() == null) {
			throw new IOException("No resolver within domain: " + domain.getName());
		}

		this.handlerId = handlerId;
		this.resolver = domain.getPeerGroup().getResolverService();

		if (waitAvailability) {
			waitForRendezVous();
		}

		enableCallback(true);

		if (log.isDebugEnabled()) {
			log.debug("Query/response's created: " + handlerId + "|" + domain.getName());
		}
	}

	/**
	 * Sets the query sent by the following sendQuery() calls.
	 * 
	 * @param query the query
	 * @return its length in bytes
	 */
	public int makeQuery(byte[] query) {
		TLErrMessage.throwNullPointerException(query);
		this.query = query;
		return query.length;
	}

	/**
	 * Sends the query.
	 * 
	 * @param domainId null to propagate the query within the domain, else the peer id or the
	 * peer name of the addressee
	 * @param beaconWait how long to wait at least for the advertisement of a peer name not
	 * known yet ({@link #DISCOVERY_WAIT} at least)
	 * @param checkCache use the peer id already known for a peer name
	 * @return true if the query was handed to the resolver, false if the domain is disabled or
	 * the peer is unknown
	 */
	public boolean sendQuery(String domainId, long beaconWait, boolean checkCache) throws Exception {
		byte[] data = query;
		if (data == null) {
			TLErrMessage.throwRuntimeException(TLErrMessage.UNKNOWN_QUERY);
		}
		if (!isOperating()) {
			if (log.isDebugEnabled()) {
				log.debug("Domain's disabled, query's not sent: " + handlerId);
			}
			return false;
		}

		String destination = null;
		if (domainId != null) {
			destination = resolvePeerId(domain, domainId, beaconWait, checkCache && presenceEnabled);
			if (destination == null) {
				log.warn(TLErrMessage.getMessage(TLErrMessage.UNKNOWN_PEER) + ": " + domainId);
				return false;
			}
		}

		ResolverQuery message = new ResolverQuery();
		message.setHandlerName(handlerId);
		message.setSrcPeer(domain.getPeerGroup().getPeerID());
		message.setQuery(Base64.encodeBase64(data));
		synchronized (this) {
			message.setQueryId(++queryId);
		}
		resolver.sendQuery(destination, message);

		if (log.isDebugEnabled()) {
			log.debug("Query's sent: " + handlerId + "|" + destination + "|" + data.length);
		}
		return true;
	}

	/**
	 * Registers the handler with the resolver, or removes it: without it no query or response
	 * reaches the handler.
	 * 
	 * @param enable true to register
	 */
	public synchronized void enableCallback(boolean enable) {
		if (enable == callbackEnabled) {
			return;
		}
		if (enable) {
			resolver.registerHandler(handlerId, resolverHandler);
		} else {
			QueryHandler registered = resolver.unregisterHandler(handlerId);
			// another instance with the same id took the name over: give it back
			if (registered != null && registered != resolverHandler) {
				resolver.registerHandler(handlerId, registered);
			}
		}
		callbackEnabled = enable;
	}

	/**
	 * Lets queries be sent and handled while the domain is disabled.
	 * 
	 * @param force true to operate while the domain is disabled
	 */
	public void setForceOperateIfDomainOff(boolean force) {
		forceOperateIfDomainOff = force;
	}

	/**
	 * Removes the handler from the resolver.
	 */
	public void destruct() {
		enableCallback(false);
		query = null;

		if (log.isDebugEnabled()) {
			log.debug("Query/response's destructed: " + handlerId);
		}
	}

	/**
	 * The domain is enabled, or forced to operate while disabled.
	 */
	private boolean isOperating() {
		return forceOperateIfDomainOff || domain.isEnabled();
	}

	/**
	 * Finds the JXTA peer id of a destination.
	 * 
	 * @param domain the domain to look in
	 * @param destination a JXTA peer id or a peer name
	 * @param wait how long to wait at least for a remote advertisement
	 * @param useCache use a peer id already known for the name
	 * @return the peer id, or null if the peer name is not found
	 */
	static String resolvePeerId(IDomain domain, String destination, long wait, boolean useCache)
			throws InterruptedException {
		if (destination.startsWith(JXTA_ID_PREFIX)) {
			return destination;
		}

		if (useCache) {
			PeerInformation pi = KnownPeers.getInstance().get(destination);
			if (pi != null && pi.getPid() != null) {
				return pi.getPid();
			}
		}

		DiscoveryService discovery = domain.getPeerGroup().getDiscoveryService();
		PeerAdvertisement pa = findLocal(discovery, destination);
		if (pa == null && TransportLayer.getInstance().getNetPeerDomain() != null) {
			pa = DiscoveryUtils.discoverByName(domain, destination);
		}
		if (pa == null && domain.isConnectedToRendezVous()) {
			discovery.getRemoteAdvertisements(null, DiscoveryService.PEER, "Name", destination, 1);
			long end = System.currentTimeMillis() + Math.max(wait, DISCOVERY_WAIT);
			while (pa == null && System.currentTimeMillis() < end) {
				Thread.sleep(DISCOVERY_POLL);
				pa = findLocal(discovery, destination);
			}
		}
		if (pa == null) {
			return null;
		}

		String pid = pa.getPeerID().toString();
		KnownPeers.getInstance().update(destination, pid);
		return pid;
	}

	/**
	 * Peer advertisement of the given name in the local cache of a discovery service. Of
	 * several (a peer that got a new id keeps its name), the one published last, which expires
	 * last, is taken.
	 */
	private static PeerAdvertisement findLocal(DiscoveryService discovery, String name) {
		PeerAdvertisement found = null;
		long foundExpiration = Long.MIN_VALUE;
		try {
			Enumeration advertisements = discovery.getLocalAdvertisements(DiscoveryService.PEER, "Name", name);
			while (advertisements.hasMoreElements()) {
				Object advertisement = advertisements.nextElement();
				if (advertisement instanceof PeerAdvertisement) {
					long expiration = discovery.getAdvExpirationTime((PeerAdvertisement) advertisement);
					if (found == null || expiration > foundExpiration) {
						found = (PeerAdvertisement) advertisement;
						foundExpiration = expiration;
					}
				}
			}
		} catch (IOException e) {
			log.error("findLocal()", e);
		}
		return found;
	}

	/**
	 * Resolver handler: hands incoming queries and responses to the user's handler and sends
	 * back what the handler answers.
	 */
	private final class ResolverHandler implements QueryHandler {

		public int processQuery(ResolverQueryMsg message) {
			if (suspended || !isOperating()) {
				return ResolverService.OK;
			}
			try {
				String source = message.getSrcPeer() == null ? null : message.getSrcPeer().toString();
				QueryEvent event = new QueryEvent(domain,
						new ByteArrayInputStream(Base64.decodeBase64(message.getQuery())), source);
				ByteArrayOutputStream answer = new ByteArrayOutputStream();

				handler.processQuery(event, answer);

				if (answer.size() > 0 && source != null) {
					ResolverResponseMsg response = message.makeResponse();
					response.setResponse(Base64.encodeBase64(answer.toByteArray()));
					resolver.sendResponse(source, response);
				}
			} catch (Exception e) {
				log.error("processQuery() of " + handlerId, e);
			}
			return ResolverService.OK;
		}

		public void processResponse(ResolverResponseMsg message) {
			if (suspended || !isOperating()) {
				return;
			}
			try {
				RouteAdvertisement route = message.getSrcPeerRoute();
				String source = (route == null || route.getDestPeerID() == null) ? null
						: route.getDestPeerID().toString();
				handler.processResponse(new QueryEvent(domain,
						new ByteArrayInputStream(Base64.decodeBase64(message.getResponse())), source));
			} catch (Exception e) {
				log.error("processResponse() of " + handlerId, e);
			}
		}
	}
}
