package com.belmemex.p2prs.presenceCentrTL.Messaging;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2ptl.query.IQueryHandler;
import com.belmemex.p2ptl.query.QueryEvent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Basic class for handling requests, inside of the Presence Centralized
 * discovery model. If some class will want it's own implementation of the
 * message handling, it should extend this abstract class.
 */
public abstract class Server extends SimpleAnswerListener implements IQueryHandler {
    
    /**
     * Logger
     */
    private static final Log	log = LogService.getLog(Server.class);
    
    /**
     * Instance of the Messaging subsystem
     */
    private Messenger			rListener = null;
    
    /**
     * Method, for setting up the Messaging subsystem instance, that will handle
     * all incoming and outgoing data flow
     * 
     * @param recalls is the instance, reference to which should be set up here
     */
    protected void setRListener(Messenger recalls) {
        // processResponse and incoming RESPONSE messages are passed to this Messenger, so it has
        // to be set while such events can arrive.
        rListener = recalls;
    }
    
    /**
     * Method, that removes already set Messaging subsystem instance, when it will
     * be no longer needed
     */
    protected void remRListener() {
        rListener = null;
    }
    
    /**
     * Method, that should be called, if new query event will arrive from the
     * socket server
     * 
     * @param ev is the message wrapper
     * @param os is the OutputStream for writing the response to
     */
    @Override
    public void processQuery(QueryEvent ev, OutputStream os) {
        if (log.isDebugEnabled()) {
            log.debug("M E S S A G E");
        }
        
        // creating local message for the processing
        Message msg = null;
        try {
            // Only a NullPointerException is caught. msg then stays null and the event is dropped
            // below.
            msg = Message.deserialize(ev);
        } catch (NullPointerException e) {
            log.error("NullPointer, when deserializing meesage." +
            " Event hashCode=" + ev.hashCode());
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Received message. Deserialized message=" + msg);
        }
        if (msg == null) {
            log.warn("MESSAGE DROP:Query event, failed to restore message.");
            return;
        }
        
        // getting the ID of the remote peer, that has sent this message
        // this will happen only if this message is CustomizedMessage message
        // instance
        String remoteJxtaId = ev.getSourceJxtaId();
        // The source ID is passed on only for CustomizedMessage instances. A plain Message is
        // processed with a null remote peer ID.
        if (!(msg instanceof CustomizedMessage)) {
            remoteJxtaId = null;
        }
        
        // checking local message type
        CustomizedMessage.CM_MSG_TYPE msgType;
        // Any base type other than QUERY is treated as RESPONSE. For a CustomizedMessage this is
        // replaced by its own type just below.
        if (msg.getType() == Message.MSG_TYPE.MSG_TYPE_QUERY) {
            msgType = CustomizedMessage.CM_MSG_TYPE.MSG_TYPE_QUERY;
        } else {
            msgType = CustomizedMessage.CM_MSG_TYPE.MSG_TYPE_RESPONSE;
        }
        
        // a customized message carries its own type, which also covers
        // the additional RDV message types
        if (msg instanceof CustomizedMessage) {
            msgType = ((CustomizedMessage) msg).getCustomizedType();
        }

        // if the message, received inside of this query event, is the regular
        // MSG_TYPE_QUERY message type
        if (msgType == CustomizedMessage.CM_MSG_TYPE.MSG_TYPE_QUERY) {
            // Plain queries are handled as coming from a client (fromClient true), RDV queries as
            // coming from another RDV (false).
            if (log.isDebugEnabled()) {
                log.debug("Received message. ORDINARY QUERY FROM CLIENT. Message=" + msg);
            }

            // passing, that the message came from a client
        	processMessage(msg, os, true, remoteJxtaId);
        } else if (msgType == CustomizedMessage.CM_MSG_TYPE.MSG_TYPE_RDV_QUERY) {
            if (log.isDebugEnabled()) {
                log.debug("Received message. ORDINARY QUERY FROM OTHER RDV. Message=" + msg);
            }
            
            // passing, that the message came from another RDV
            processMessage(msg, os, false, remoteJxtaId);
        } else if (msgType == CustomizedMessage.CM_MSG_TYPE.MSG_TYPE_RESPONSE) {
            // Responses get no reply on os. They go to the Messenger, which hands them to its
            // repository.
            if (log.isDebugEnabled()) {
                log.debug("Received message. ANSWER FROM OTHER RDV. Message=" + msg);
            }

            // passing the answer to the Messenger for processing in the repository
            rListener.processIncomingMessage(msg);
        } else {
            // Any type not matched by the three branches above is logged and dropped without a
            // reply.
            log.warn("MESSAGE DROP:Query event, wrong msg type. Type=" +
                msg.getType() + ", CustomizedType=" +
                ((msg instanceof CustomizedMessage) ? ((CustomizedMessage)msg).getCustomizedType() : "NOT SUPPORTED"));
        }
    }
    
    /**
     * Method, that is implemented, to process the answers from remote peers
     * 
     * @param ev is the response event to process
     */
    @Override
    public void processResponse(QueryEvent ev) {
        rListener.processResponse(ev);
    }

    /**
     * Processes a received message in the concrete subclass.
     * 
     * @param cmdCode is the command code, that represente command to be
     *          processed (on the second level)
     * @param param is the parameters for the command
     * @param fromClient if the indicator, that message did come from client 
     * @param remotePeerId is the ID of the remote peer
     * @param msgId is the ID of the message, that did come from the remote peer
     * @return the response to the request, or null on error
     */
    protected abstract byte[] proccessMessage(int cmdCode, byte[] param, boolean fromClient,
    		String remotePeerId, long msgId);
    
    /**
     * Method, that is provided to get the msg, and if necessary
     * to return the answer to the java.outputstream.
     * In case byte array, returned from the concrete implementation of this
     * message processing method is not null, will automatically send the answer
     * to the local java stream. If this byte array is null, will not send the
     * byte stream.
     * 
     * @param msg is the deserialized message, that has been received from the
     *          data stream
     * @param os is the application data stream, to the answer will be written
     * @param fromClient is the indicator, if the query, received with this
     *          message was received from the client or is from the remote RDV
     * @param remotePeerId is the ID of the remote peer, if this value is
     *          available.
     */
    private void processMessage(final Message msg, final OutputStream os, boolean fromClient, String remotePeerId) {
        // A null message is ignored silently, while a null stream is an error. Both are checked
        // before the subclass sees the message.
        if (msg == null) {
            return;
        }
        if (os == null) {
            throw new NullPointerException("Response parameter cannot be null");
        }

        if (log.isDebugEnabled()) {
            log.debug("Received message with id=" + msg.getId());
        }
        
        // calling message processing method in local abstract processing
        // method
        byte[] msgParam = proccessMessage(msg.getCmdCode(), msg.getParam(),
        	fromClient, remotePeerId, msg.getId());
        // change msg type
        msg.setType(Message.MSG_TYPE.MSG_TYPE_RESPONSE);
        // The incoming message object is reused as the reply, keeping its ID and command code. For
        // a CustomizedMessage, the answered-message ID is set to that same ID. This happens even
        // when no reply is written below.
        if (msg instanceof CustomizedMessage) {
        	((CustomizedMessage)msg).setCustomizedType(CustomizedMessage.CM_MSG_TYPE.MSG_TYPE_RESPONSE);
            ((CustomizedMessage)msg).setAnswerToMessageId(msg.getId());
        }
        
        // if message byte array returned from concrete msg processing
        // method is null, returning without writing anything to the
        // OutputStream
        if (msgParam == null) {
            // null from the subclass means no reply is written at all, so the sender gets nothing
            // back on this stream.
            log.error("Error happened during processing message in child class");
            return;
        }
        
        // if message byte array returned from concrete msg processing
        // method is zero length array, the answer is sent with null param
        if (msgParam.length == 0) {
            // An empty array is sent as a null param. The receiving readMessage or
            // SimpleAnswerListener turns a null param back into an empty array.
            if (log.isDebugEnabled()) {
                log.debug("Child class wants to send null param answer");
            }
            msg.setParam(null);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Child class wants to send full answer");
            }
            msg.setParam(msgParam);
        }
        
        // Sending message
        try {
            // A failed write is only logged. The exception does not reach the caller.
            os.write(msg.serialize());
        } catch (IOException e) {
            log.warn("MESSAGE DROP:failed to write response", e);
        }
    }
    
    /**
     * Inner helper method to send messages for the distributed search
     * 
     * @param rListener is the Messenger used for sending
     * @param sal is the message listener, that should be left null in most cases
     *          of the p2p search implementation
     * @param msg_str is the message data to send
     * @param remoteJxtaId is the ID of the remote peer
     * @param retries is the number of retries to perform
     * @param timeout is the timeout between the retries
     * @param answerToMessageId is the ID of the message, that was received from
     *          the remote peer, from connected to this one
     * @param isMsgAnswer flag, indicating, that this RDV message will be the
     *          answer to the message, received from the peer, connected to this
     *          RDV
     * @return message ID of the sent message
     */
	protected final long distributedSearchMessageSend(Messenger rListener, SimpleAnswerListener sal,
			byte[] msg_str, String remoteJxtaId, int retries, long timeout,
			long answerToMessageId, boolean isMsgAnswer) {
        // The command code is always 1 here. A receiving Server routes RESPONSE to its Messenger
        // and RDV_QUERY to processMessage with fromClient false. The Messenger argument is used,
        // not the rListener field.
        return rListener.internalAsynchSend(sal, 1,
    		msg_str, remoteJxtaId, retries, timeout, answerToMessageId,
    		(isMsgAnswer ? CustomizedMessage.CM_MSG_TYPE.MSG_TYPE_RESPONSE :
    			CustomizedMessage.CM_MSG_TYPE.MSG_TYPE_RDV_QUERY));
	}
}
