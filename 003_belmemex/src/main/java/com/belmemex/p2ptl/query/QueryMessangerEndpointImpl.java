package com.belmemex.p2ptl.query;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.error.TLErrMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;

import net.jxta.document.MimeMediaType;
import net.jxta.endpoint.ByteArrayMessageElement;
import net.jxta.endpoint.EndpointAddress;
import net.jxta.endpoint.EndpointListener;
import net.jxta.endpoint.EndpointService;
import net.jxta.endpoint.Message;
import net.jxta.endpoint.MessageElement;
import net.jxta.endpoint.Messenger;
import net.jxta.id.IDFactory;

/**
 * Point-to-point query/response over JXTA endpoint messengers. A query goes straight to one
 * peer, named by its peer name or JXTA peer id, and reaches the handler with the same handler
 * id there. Whatever that handler writes to its output stream travels back as an answer to
 * {@link IQueryHandler#processResponse} on the sender.
 * <p>
 * On the wire each query or answer is a serialized {@link BinaryQueryResponseMsg}. One
 * endpoint listener per domain receives them all and hands each to the instance registered
 * under its handler name ({@link IResponseQueryHandler}).
 */
public class QueryMessangerEndpointImpl extends BaseQueryResponse implements IResponseQueryHandler {

	private static Log log = LogService.getLog(QueryMessangerEndpointImpl.class);

	/** Endpoint service name of the messages. */
	private static final String SERVICE_NAME = "QueryMessangerEndpoint";

	/** Name of the message element holding the serialized BinaryQueryResponseMsg. */
	private static final String ELEMENT_NAME = "BinaryQueryResponseMsg";

	/** Instances by endpoint service parameter, then by handler name. */
	private static final Map<String, Map<String, IResponseQueryHandler>> handlers =
		new HashMap<String, Map<String, IResponseQueryHandler>>();

	/** Handler name. */
	private final String handlerName;

	/** The domain's endpoint service. */
	private final EndpointService endpoint;

	/** Endpoint service parameter: the domain's group. */
	private final String serviceParam;

	/** Messengers by peer id. */
	private final Map<String, Messenger> messengers = new HashMap<String, Messenger>();

	/** The query sent by sendQuery(). */
	private volatile byte[] query = null;

	/** Id of the last query. */
	private int queryId = 0;

	/** Incoming answers reach the handler. */
	private volatile boolean callbackEnabled = true;

	/**
	 * Creates the endpoint and registers it for its handler name in the domain.
	 * 
	 * @param handlerName the handler name, the same on all peers
	 * @param domain the domain
	 * @param handler the handler of incoming queries and answers
	 * @param waitAvailability wait (for a while) until the domain is connected to a rendezvous
	 * @throws IOException if the domain has no endpoint service
	 * @throws InterruptedException if interrupted while waiting for the rendezvous
	 */
	public QueryMessangerEndpointImpl(String handlerName, IDomain domain, IQueryHandler handler,
			boolean waitAvailability) throws IOException, InterruptedException {
		super(handlerName, domain, handler);

		if (domain.getPeerGroup() == null || domain.getPeerGroup().getEndpointService() == null) {
			throw new IOException("No endpoint service within domain: " + domain.getName());
		}

		this.handlerName = handlerName;
		this.endpoint = domain.getPeerGroup().getEndpointService();
		this.serviceParam = domain.getPeerGroup().getPeerGroupID().getUniqueValue().toString();

		if (waitAvailability) {
			waitForRendezVous();
		}

		synchronized (handlers) {
			Map<String, IResponseQueryHandler> domainHandlers = handlers.get(serviceParam);
			if (domainHandlers == null) {
				domainHandlers = new HashMap<String, IResponseQueryHandler>();
				handlers.put(serviceParam, domainHandlers);
			}
			domainHandlers.put(handlerName, this);
			// a domain joined again has a new endpoint service without the listener
			if (endpoint.getIncomingMessageListener(SERVICE_NAME, serviceParam) == null) {
				endpoint.addIncomingMessageListener(new Listener(serviceParam), SERVICE_NAME, serviceParam);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Query endpoint's created: " + handlerName + "|" + domain.getName());
		}
	}

	/**
	 * Sets the query sent by the following sendQuery() calls.
	 * 
	 * @param query the query
	 * @return the id of the query
	 */
	public synchronized int makeQuery(byte[] query) {
		TLErrMessage.throwNullPointerException(query);
		this.query = query;
		return ++queryId;
	}

	/**
	 * Sends the query to one peer.
	 * 
	 * @param domainId the peer name or the peer id of the addressee
	 * @param beaconWait how long to wait at least for the advertisement of a peer name not
	 * known yet
	 * @param checkCache use the peer id already known for a peer name
	 * @return true if the query was sent, false if the peer is unknown or not reachable
	 */
	public boolean sendQuery(String domainId, long beaconWait, boolean checkCache) throws Exception {
		TLErrMessage.throwNullPointerException(domainId);
		BinaryQueryResponseMsg message = new BinaryQueryResponseMsg();
		synchronized (this) {
			if (query == null) {
				TLErrMessage.throwRuntimeException(TLErrMessage.UNKNOWN_QUERY);
			}
			message.setQuery(query);
			message.setQueryId(queryId);
		}
		message.setAnswer(false);

		String peerId = QueryResponse.resolvePeerId(domain, domainId, beaconWait, checkCache && presenceEnabled);
		if (peerId == null) {
			log.warn(TLErrMessage.getMessage(TLErrMessage.UNKNOWN_PEER) + ": " + domainId);
			return false;
		}
		return send(peerId, message);
	}

	/**
	 * Lets answers reach the handler, or drops them.
	 * 
	 * @param enable true to hand answers to the handler
	 */
	public void enableCallback(boolean enable) {
		callbackEnabled = enable;
	}

	/**
	 * Hands a query from a peer to the handler and sends its answer back.
	 * 
	 * @param msg the query
	 * @return the length of the answer sent back, 0 if none
	 */
	public int processQuery(BinaryQueryResponseMsg msg) {
		if (suspended) {
			return 0;
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		handler.processQuery(new QueryEvent(domain, new ByteArrayInputStream(msg.getQuery()), msg.getSrcPeer()),
				answer);
		if (answer.size() == 0) {
			return 0;
		}

		BinaryQueryResponseMsg response = new BinaryQueryResponseMsg();
		response.setAnswer(true);
		response.setQuery(answer.toByteArray());
		response.setQueryId(msg.getQueryId());
		return send(msg.getSrcPeer(), response) ? answer.size() : 0;
	}

	/**
	 * Hands an answer from a peer to the handler.
	 * 
	 * @param msg the answer
	 */
	public void processResponse(BinaryQueryResponseMsg msg) {
		if (suspended || !callbackEnabled) {
			return;
		}
		handler.processResponse(new QueryEvent(domain, new ByteArrayInputStream(msg.getQuery()), msg.getSrcPeer()));
	}

	/**
	 * Sends a query or an answer to a peer.
	 * 
	 * @param peerId the peer id
	 * @param message the query or answer; its handler and source are filled in here
	 * @return true if sent
	 */
	private boolean send(String peerId, BinaryQueryResponseMsg message) {
		message.setHandlerName(handlerName);
		message.setSrcPeer(domain.getPeerGroup().getPeerID().toString());

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(message);
			out.close();

			Message jxtaMessage = new Message();
			jxtaMessage.addMessageElement(SERVICE_NAME,
					new ByteArrayMessageElement(ELEMENT_NAME, MimeMediaType.AOS, bytes.toByteArray(), null));

			Messenger messenger = getMessenger(peerId);
			if (messenger == null) {
				log.warn("No messenger to: " + peerId);
				return false;
			}
			messenger.sendMessageB(jxtaMessage, null, null);

			if (log.isDebugEnabled()) {
				log.debug("Sent to: " + peerId + "|" + handlerName + "|" + message.getQueryLength()
						+ (message.isAnswer() ? " answer" : " query"));
			}
			return true;
		} catch (Exception e) {
			log.warn("send() to: " + peerId + "|" + handlerName, e);
			synchronized (messengers) {
				messengers.remove(peerId);
			}
			return false;
		}
	}

	/**
	 * A messenger to the endpoint of this domain on a peer; one is kept per peer.
	 */
	private Messenger getMessenger(String peerId) throws Exception {
		synchronized (messengers) {
			Messenger messenger = messengers.get(peerId);
			if (messenger == null || messenger.isClosed()) {
				EndpointAddress address = new EndpointAddress(
						IDFactory.fromURI(new java.net.URI(peerId)), SERVICE_NAME, serviceParam);
				messenger = endpoint.getMessenger(address);
				if (messenger == null) {
					messengers.remove(peerId);
				} else {
					messengers.put(peerId, messenger);
				}
			}
			return messenger;
		}
	}

	/**
	 * Endpoint listener of one domain: passes each message to the instance registered under
	 * the handler name it carries.
	 */
	private static final class Listener implements EndpointListener {

		/** Endpoint service parameter of the domain. */
		private final String serviceParam;

		private Listener(String serviceParam) {
			this.serviceParam = serviceParam;
		}

		public void processIncomingMessage(Message message, EndpointAddress srcAddr, EndpointAddress dstAddr) {
			try {
				MessageElement element = message.getMessageElement(SERVICE_NAME, ELEMENT_NAME);
				if (element == null) {
					return;
				}
				ObjectInputStream in = new ObjectInputStream(element.getStream()) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// the message holds only the bean, its strings and byte arrays
						if (!desc.getName().equals(BinaryQueryResponseMsg.class.getName())
								&& !desc.getName().equals("[B") && !desc.getName().equals("java.lang.String")) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in query message");
						}
						return super.resolveClass(desc);
					}
				};
				Object obj = in.readObject();
				in.close();
				if (!(obj instanceof BinaryQueryResponseMsg)) {
					return;
				}

				BinaryQueryResponseMsg msg = (BinaryQueryResponseMsg) obj;
				IResponseQueryHandler target = null;
				synchronized (handlers) {
					Map<String, IResponseQueryHandler> domainHandlers = handlers.get(serviceParam);
					if (domainHandlers != null) {
						target = domainHandlers.get(msg.getHandlerName());
					}
				}
				if (target == null) {
					log.warn("No handler for: " + msg.getHandlerName());
					return;
				}

				if (msg.isAnswer()) {
					target.processResponse(msg);
				} else {
					target.processQuery(msg);
				}
			} catch (Exception e) {
				log.error("processIncomingMessage()", e);
			}
		}
	}
}
