package com.belmemex.p2prs.presenceCentrTL.Messaging;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2ptl.query.IQueryHandler;
import com.belmemex.p2ptl.query.QueryEvent;
import com.belmemex.p2ptl.query.QueryResponse;

import java.io.OutputStream;

/**
 * Class for handling all kinds of the requests, sent from peers. 
 */
public class Messenger implements IQueryHandler {
	
    /**
     * Logger
     */
	private static final Log log = LogService.getLog(Messenger.class);
	
    /**
     * Object, that is responsible for the storing and processing message status
     * of already sent messages
     */
	private MessageRepository repository;
	
    /**
     * P2P query response object, that was set up from outside, in order to send
     * all messages to the requested peers, inside of this class
     */
	private QueryResponse qr;
	
	/**
	 * Constructor
	 */
	public Messenger() {
		// Each Messenger creates and starts its own repository. No repository is shared between
		// instances.
		this.repository = new MessageRepository();
		this.repository.start();
	}
	
    /**
     * Method, for setting up the QueryResponse instance, that will be used for
     * the peer message exchange
     * 
     * @param qr is the p2p library sending interface
     */
	public void setQueryResponse(QueryResponse qr) {
		// Only a non-null value can be stored here. The field still starts as null, so every send
		// path checks it again before use.
		if (qr == null) {
			throw new NullPointerException("QueryResponse cannot be null");
		}
		this.qr = qr;
	}
	
    /**
     * Tha method, that will be called, to send asynchronous messages
     * 
     * @param sal is the listener, that will perform necessary action, when peer
     *          will send the answer
     * @param cmd_code is the command code, that will be sent to the peer
     * @param param is the parameters, that will be sent to the peer
     * @param destination is the peer to send message to
     * @param retries is the number of retries to perform
     * @param timeout is the timeout, in milliseconds, between the retries
     * @param answerToMessageId ID of the message, that this message is sent in
     *          answer to (usually used in a peer-other_peer-this_peer ruoute)
     * @param msgType is the type of the message, that will be sent
     * @return message ID for this asynchronous query
     */
	long internalAsynchSend(SimpleAnswerListener sal, int cmd_code,
			byte[] param, String destination, int retries, long timeout,
			long answerToMessageId, CustomizedMessage.CM_MSG_TYPE msgType) {
		// Sending before setQueryResponse has been called fails here, before any MessageStatus is
		// created or queued.
		if (qr == null) {
			throw new IllegalStateException("QueryResponse is not set, cannot perform sending");
		}
		if (destination == null) {
			throw new NullPointerException("Destanation address cannot be null");
		}
		
        // creating MessageStatus object, for the message to store in repository
		// for the incoming similar responses
		CustomizedMessage cm = new CustomizedMessage(msgType,cmd_code, param, answerToMessageId);
		// The status carries the retry count and the per-retry timeout. The repository performs
		// the actual sends, not this method.
		MessageStatus ms = new MessageStatus(qr, MessageStatus.MODES.ASYNCHRO,
				cm, destination, retries, timeout);

        // setting a listener, that will work, after the answer will be received
		if (sal != null) {
			// A null listener is allowed. The status is then queued with no listener set.
			ms.setListener(sal);
		}
		
        // adding new message status to the status repository
		repository.addMessageStatus(ms);
		
        // invoking repository work to send this message
		repository.notifySending();
		
        // returning a message ID to the caller
		return ms.getMsgId();
	}
	
    /**
     * Method, that will be called, when ordinary asynchronous message will be
     * sent
     * 
     * @param sal is the listener, that will perform necessary action, when peer
     *          will send the answer
     * @param cmd_code is the command code, that will be sent to the peer
     * @param param is the parameters, that will be sent to the peer
     * @param destination is the peer to send message to
     * @param retries is the number of retries to perform
     * @param timeout is the timeout, in milliseconds, between the retries
     * @return message ID for this asynchronous query
     */
	public long asynchSend(SimpleAnswerListener sal, int cmd_code,
			byte[] param, String destination, int retries, long timeout) {
		if (log.isDebugEnabled()) {
			log.debug("Calling data sending in asynchrone mode");
		}
		
        // internal asynchronous sending. (-1) is the answerToMessageId parameter
        // value, indicating that this is not an answer message
		return internalAsynchSend(sal, cmd_code, param, destination, retries,
				timeout, -1, CustomizedMessage.CM_MSG_TYPE.MSG_TYPE_QUERY);
	}
	
    /**
     * Method, that should be called to send query to the socket peer. Should
     * wait for the answer from the other peer (synchronous interface)
     * 
     * @param cmd_code is the command code, that will be sent to the peer
     * @param param is the parameters, that will be sent to the peer
     * @param destination is the peer to send message to
     * @param retries is the number of retries to perform
     * @param timeout is the timeout, in milliseconds, between the retries
     * @return the byte array of the answer from the remote peer
     * @throws InterruptedException
     */
	public byte[] sendAndReceiveAnswer(int cmd_code, byte[] param,
			String destination, int retries, long timeout) throws InterruptedException {
		if (qr == null) {
			throw new IllegalStateException("QueryResponse is not set, cannot perform sending");
		}
		if (destination == null) {
			throw new NullPointerException("Destanation address cannot be null");
		}
		// Synchronous queries pass 0 as the answered message ID, whereas asynchSend passes -1.
		CustomizedMessage cm = new CustomizedMessage(CustomizedMessage.CM_MSG_TYPE.MSG_TYPE_QUERY, cmd_code, param, 0);
		
        // creating the SYNCHRONOUS MODE MessageStatus object for message,
        // before sending
		MessageStatus ms = new MessageStatus(qr, MessageStatus.MODES.SYNCHRO,
				cm, destination, retries, timeout);
		
		// Stays null when no attempt produced an answer, and that null is what the caller gets
		// after the loop.
		byte ret[] = null;
		
        // looping while there is a retries in this MessageStatus object left
        // and the answer is not received. the loop will wait for the answer
        // from the remote peer
		while (ms.retriesLeft() && ms.getStatus() != MessageStatus.STATUSES.STATUS_RECEIVED) {
			if (log.isDebugEnabled()) {
				log.debug("Beginning sending cycle");
			}
            
            // sending the message, using already set up sending mode
			if (sendMessage(ms)) {
                // reading returns answer byte array
				ret = readMessage(ms);
			}
		}
		// null means no answer arrived within the retries. An empty array means the peer answered
		// without a param.
		return ret;
	}
		
    /**
     * Internal method, that is responsible for the sending the byte array data
     * describing message object instance, using the P2P sending library
     * 
     * @param ms is the instance, that will be added to the MessageStatus
     *          repository, for future processing of the answer
     * @return flag, indicating, that all has been sent
     */
	private boolean sendMessage(MessageStatus ms) {
		if (qr == null) {
			throw new IllegalStateException("QueryResponse is not set, cannot perform sending");
		}
		if (ms == null) {
			throw new NullPointerException("MessageStatus object cannot be null");
		}
		
        // adding new message status to the status repository
		repository.addMessageStatus(ms);
		// return message sending result
		return ms.sendMessage();
	}
		

    /**
     * Internal blocking method, for reading message, sent with the blocking
     * sendAndReceiveAnswer method
     * 
     * @param ms is the instance, that is waiting for the answer. will check the
     *          answer, after the notification
     * @return byte array of the response message param, or null, if nothing
     *          received during predefined timeout
     * @throws InterruptedException
     */
	private byte[] readMessage(MessageStatus ms) throws InterruptedException {
		// The wait below needs the monitor of ms and a positive timeout. wait(0) would block with
		// no limit, so a zero or negative timeout only checks the status once.
		if (ms == null) {
			throw new NullPointerException("MessageStatus object cannot be null");
		}
		
        // waiting for the responce the specified timeout interval
		synchronized (ms) {
            // waiting only if the answer is not received yet and the timeout
            // per retry is positive
			if (ms.getTimeoutPerRetry() > 0 && ms.getStatus() != MessageStatus.STATUSES.STATUS_RECEIVED) {
                // waiting for the MessageStatus notification, or for the timeout
                // to expire
				ms.wait(ms.getTimeoutPerRetry());
			}
		}
		
        // checking if the answer has not been received
		if (ms.getStatus() != MessageStatus.STATUSES.STATUS_RECEIVED) {
			// null makes sendAndReceiveAnswer go round its loop again while retries are left.
			return null;
		}
		
        // processing message status
		Message msgs[] = ms.getMsgResponse();
		// Only the first response is used here. An empty response array is treated like a missing
		// message.
		Message msg = (msgs.length == 0) ? null : msgs[0];
		
        // checking if received message instance has been deserialized correctly
		if (msg == null) {
			log.error("Response message must not be null");
			return null;
		}
		
        // checking if the answer contains null param field. in case it does,
        // return zero length byte array, indicating successful receive of answer
        // from the remote peer
		if (msg.getParam() == null) {
			if (log.isDebugEnabled()) {
				log.debug("Param=null in the result message");
			}
			// An empty array keeps "answered with no param" apart from null, which means no
			// answer. Server.processMessage sends an empty reply as a null param, so this restores
			// it.
			return new byte[0];
		}
		
        // returning deserialized answer message param, as byte array
		return msg.getParam();
	}
		
    /**
     * Method, that will be called, whenever the query event will occur
     * 
     * @param ev is the query event to process
     * @param os is the output stream to write answers to
     */
	@Override
	public void processQuery(QueryEvent ev, OutputStream os) {
		// Incoming queries and responses are handed to the repository unchanged. This class does
		// no routing of its own.
		repository.processQuery(ev, os);
	}
	
    /**
     * Method, that is implemented, to process the answers from remote peers
     * 
     * @param ev is the response event to process
     */
	@Override
	public void processResponse(QueryEvent ev) {
		repository.processResponse(ev);
	}
		
    /**
     * Passes an incoming message to the message repository
     * 
     * @param msg is the incoming message
     */
	public void processIncomingMessage(Message msg) {
		repository.processIncomingMessage(msg);
	}
}
