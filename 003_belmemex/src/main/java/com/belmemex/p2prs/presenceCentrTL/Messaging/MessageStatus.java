/*
 * Tracks one outgoing query: where it goes, how many send attempts remain, the pause between
 * attempts, its send or receive state and the responses gathered for it. sendMessage serializes
 * the query and sends it through the shared QueryResponse, then records the result through
 * setStatus, which also counts down retries and stamps the time of the attempt. The repository
 * thread reads getNextSendTime, needToResendNow and isAllWaitingIntervalsEnded to decide when to
 * resend or expire. setMsgResponse stores each response and calls an optional listener.
 */
package com.belmemex.p2prs.presenceCentrTL.Messaging;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2ptl.query.QueryResponse;

import java.util.ArrayList;

class MessageStatus {
	
	private static final Log log = LogService.getLog(MessageStatus.class);
	
	private MODES mode;
	
	private Long msgId;
	
	private Message msgQuery;
	
	private ArrayList<Message> msgResponses =new ArrayList<Message>();
	
	private String destanation;
	
	/**
	 * Decremented by every send attempt, whether it succeeds or fails.
	 */
	private int retriesLeft;
	
	private long timeoutPerRetry;
	
	private STATUSES status = STATUSES.STATUS_CREATED;
	
	/**
	 * Zero until the first send attempt, so getNextSendTime returns timeoutPerRetry, a time long
	 * past, and the first send happens on the repository's next pass.
	 */
	private long asynchLastSentAt=0;
	
	private SimpleAnswerListener listener=null;
	
	private QueryResponse qr = null;
			
	MessageStatus(QueryResponse qr, MODES mode, Message msgQuery, String destanation, int retriesLeft, long timeoutPerRetry) {
		super();
		if (msgQuery==null) throw new NullPointerException("Source message cannot be null");
		if (destanation==null) throw new NullPointerException("Destanation address cannot be null");
		this.mode = mode;
		this.qr = qr;
		this.msgId = msgQuery.getId();
		this.msgQuery = msgQuery;
		this.destanation = destanation;
		this.retriesLeft = retriesLeft;
		this.timeoutPerRetry = timeoutPerRetry;
	}

	public Long getMsgId() {
		return this.msgId;
	}

	boolean setMsgResponse(Message msg) {
		if (msg==null) throw new NullPointerException("Response message cannot be null");
		long id;
		id=msg.getId();
		if (msg instanceof CustomizedMessage) {
			CustomizedMessage cm = (CustomizedMessage)msg;
			// For a customized response the answered id is compared instead of the response's own
			// id.
			id=cm.getAnswerToMessageId();
		}
		if (this.msgId.longValue() != id) {
			log.error("Called response message setting. Id differences. Source msg id="+this.msgId.longValue()+", responce is for id="+id+", the response own id="+msg.getId());
			return false;
		}
		if (log.isDebugEnabled()) log.debug("Response message is set. Id="+id+", the response own id="+msg.getId());
		this.msgResponses.add(msg);
		// The status becomes STATUS_RECEIVED only from SENT or SEND_ERR; the response is stored
		// and the listener is called even when the status is still CREATED.
		this.setStatus(STATUSES.STATUS_RECEIVED); //self updating
		if (log.isDebugEnabled()) log.debug("setMsgResponse(Message msgResponse) - calling listener "+listener);
		if (listener!=null) {
			if (log.isDebugEnabled()) log.debug("Notifying listener about response "+listener.getClass().getCanonicalName());
			// The listener runs on the thread that delivered the response, before the repository
			// notifies waiters.
			listener.answerReceived(this);
		}
		return true;
	}

	synchronized void setStatus(STATUSES status) {
		if (log.isDebugEnabled()) log.debug("Called change status to "+status);
		switch (status) {
		case STATUS_SENT:
			// Retries are counted down even when the transition below is refused.
			this.retriesLeft--;
			if (this.status==STATUSES.STATUS_CREATED||
			    this.status==STATUSES.STATUS_SEND_ERR||
			    this.status==STATUSES.STATUS_SENT){
				if (log.isDebugEnabled()) log.debug("Accepted change status to STATUS_SENT from "+this.status);
				this.asynchLastSentAt=System.currentTimeMillis();
				this.status = status;
				}
			break;
		case STATUS_SEND_ERR:
			this.retriesLeft--;
			if (this.status==STATUSES.STATUS_CREATED||
			    this.status==STATUSES.STATUS_SENT){
				if (log.isDebugEnabled()) log.debug("Accepted change status to STATUS_SEND_ERR from "+this.status);
				this.asynchLastSentAt=System.currentTimeMillis();
				this.status = status;
			}
			break;
		// Once received, no later send result changes the status, because SENT and SEND_ERR do not
		// accept RECEIVED as a starting state.
		case STATUS_RECEIVED:
			if (this.status==STATUSES.STATUS_SENT||
				this.status==STATUSES.STATUS_SEND_ERR) {
				if (log.isDebugEnabled()) log.debug("Accepted change status to STATUS_RECEIVED from "+this.status);
				this.status = status;
			}
			break;
		}
	}
	
	public boolean retriesLeft() {
		if (this.retriesLeft>0) {
			return true;
		} else {
			return false;
		}
	}

	Message[] getMsgResponse() {
		return this.msgResponses.toArray(new Message[0]);
	}

	public STATUSES getStatus() {
		return status;
	}

	Message getMsgQuery() {
		return msgQuery;
	}

	public String getDestanation() {
		return destanation;
	}

	public long getTimeoutPerRetry() {
		return timeoutPerRetry;
	}
	
	synchronized boolean sendMessage () {
		if (log.isDebugEnabled()) log.debug("Sending performed");
		// A null body means serialization failed, and this still uses up one retry through
		// setStatus.
		byte[] msqbody=this.getMsgQuery().serialize();
		if (msqbody==null) {
			log.error("!!!THIS SHOULD NOT HAPPEN Serialized message is null - sending error");
			setStatus(STATUSES.STATUS_SEND_ERR);
			return false;
		}
		// Locks the shared QueryResponse so that makeQuery and sendQuery from different statuses
		// do not interleave.
		synchronized (qr) {
			qr.makeQuery(msqbody);
			try {
				// Each attempt uses a fixed 2000 ms send timeout, separate from timeoutPerRetry.
				if (qr.sendQuery(this.getDestanation(),2000L)) {
					if (log.isDebugEnabled()) log.debug("Successfuly sent message with id=" + this.getMsgId()+", with timeout 2000");
					setStatus(STATUSES.STATUS_SENT);
					return true;
				} else {
					if (log.isDebugEnabled()) log.debug("Error sending message with id=" + this.getMsgId()+", with timeout 2000");
					setStatus(STATUSES.STATUS_SEND_ERR);
					return false;
				}
			}catch (Exception e) {
				// Any exception, not only I/O errors, counts as a failed attempt.
				log.error("Exception during sending data- sending error", e);
				setStatus(STATUSES.STATUS_SEND_ERR);
				return false;
			}
		}
	}

	long getNextSendTime() {
		if (getStatus()!=STATUSES.STATUS_RECEIVED&&this.retriesLeft()) {
			// E.g. last attempt at 10000 with timeoutPerRetry 3000 gives 13000.
			return asynchLastSentAt + timeoutPerRetry;
		}
		return Long.MAX_VALUE;
	}
	
	boolean isAllWaitingIntervalsEnded() {
		// The window covers the last attempt's interval plus one per remaining retry: sent at
		// 10000, timeout 3000 and 1 retry left expires after 16000. It never holds before the
		// first attempt.
		if (asynchLastSentAt>0&&asynchLastSentAt+timeoutPerRetry*(this.retriesLeft+1) < System.currentTimeMillis()) {
			return true;
		}
		return false;
	}
	
	boolean needToResendNow() {
		if (log.isDebugEnabled()) log.debug("Checking if need to send now byStatus=" + (getStatus()!=STATUSES.STATUS_RECEIVED)+", by Retries="+this.retriesLeft()+", by time="+((getNextSendTime()<=System.currentTimeMillis())));
		if (log.isDebugEnabled()) log.debug("getNextSendTime="+getNextSendTime()+", now="+System.currentTimeMillis());
		// Due only when no response has arrived, retries remain, and the next send time has been
		// reached.
		if (getStatus()!=STATUSES.STATUS_RECEIVED&&this.retriesLeft()&&getNextSendTime()<=System.currentTimeMillis()) {
			return true;
		}
		return false;
	}
	
	void setListener(SimpleAnswerListener listener) {
		this.listener = listener;
	}
	
	void responseMessageProcessed(Message m) {
		if (log.isDebugEnabled()) log.debug("Response message with ID="+m.getId()+", and hashCode="+m.hashCode()+" was marked as processed and removed from MessageStatus");
		// Removes this exact instance, because Message does not override equals.
		this.msgResponses.remove(m);
	}

	MODES getMode() {
		return this.mode;
	}
	
	boolean isListenerForAsynchronousMessagingSet() {
		if (this.listener!=null) {
			return true;
		}
		return false;
	}
	
	enum MODES {
		SYNCHRO,
		ASYNCHRO
	}
	
	enum STATUSES {
		STATUS_CREATED,
		STATUS_SENT,
		STATUS_SEND_ERR,
		STATUS_RECEIVED,
	}
}
