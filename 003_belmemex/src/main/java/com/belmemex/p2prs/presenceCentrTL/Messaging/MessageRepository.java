/*
 * Keeps a table of outstanding message statuses keyed by query id and runs as a thread that sends
 * and resends them. Incoming query and response events are deserialized, checked to be responses,
 * and handed to the matching status, which stores them and wakes anyone waiting on it. The thread
 * sleeps until the earliest next send time or until notifySending wakes it. On each pass it drops
 * asynchronous statuses whose waiting time has run out, and resends statuses that are due.
 */
package com.belmemex.p2prs.presenceCentrTL.Messaging;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.presenceCentrTL.Messaging.CustomizedMessage.CM_MSG_TYPE;
import com.belmemex.p2prs.presenceCentrTL.Messaging.Message.MSG_TYPE;
import com.belmemex.p2prs.presenceCentrTL.Messaging.MessageStatus.MODES;
import com.belmemex.p2prs.presenceCentrTL.Messaging.MessageStatus.STATUSES;
import com.belmemex.p2ptl.query.IQueryHandler;
import com.belmemex.p2ptl.query.QueryEvent;

import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class MessageRepository extends Thread implements IQueryHandler {
	private static final Log log = LogService.getLog(MessageRepository.class);

	/**
	 * Synchronized map because the sending thread and the threads delivering events both read and
	 * change it.
	 */
	private Map<Long,MessageStatus> repository = Collections.synchronizedMap(new HashMap<Long,MessageStatus>()); //MessageId -> MessageStatus
   
	/**
	 * Set under this object's lock so that a notifySending call made while the thread is busy is
	 * not lost; run skips its next wait when the flag is set.
	 */
	private boolean asynchNotified=false;
	
	void addMessageStatus(MessageStatus ms) {
		if (ms==null) throw new NullPointerException("MessageStatus cannot be null");
		if (ms.getMsgId()==null) throw new NullPointerException("MessageStatus ID cannot be null");
		// A second status with an id already present is ignored, so the first one registered stays
		// in charge of that id.
		if (!repository.containsKey(ms.getMsgId())) {
			repository.put(ms.getMsgId(), ms);
			if (log.isDebugEnabled()) log.debug("Added messageStatus with id=" + ms.getMsgId());
		} else if (log.isDebugEnabled()) log.debug("NOT Added messageStatus with id=" + ms.getMsgId());
	}

	public void processQuery(QueryEvent event, OutputStream qroutputstream) {
		processIncomingMessage(event);
	}

	public void processResponse(QueryEvent event) {
		processIncomingMessage(event);
	}

	private void processIncomingMessage(QueryEvent event) {
		Message rmsg=null;
		try {
			rmsg = Message.deserialize(event);
		}catch (NullPointerException n) {
			// The event is logged and the null result is then dropped below.
			log.error("NullPointer, when deserializing meesage. Event hashCode="+event.hashCode());
		}
		if (rmsg==null) {
			log.warn("MESSAGE DROP:Response event, failed to restore message.");
			return;
		}
		processIncomingMessage(rmsg);
	}

	/**
	 * Messages are also validated for type correctness.
	 * The waiting sender on the matching MessageStatus is notified about the new response.
	 */
	public void processIncomingMessage(Message msg) {
		if (msg==null) throw new NullPointerException("Inbound parameter Message for this method cannot be null");
		// Only base-type responses are accepted. A CustomizedMessage with any type other than
		// MSG_TYPE_RESPONSE was built with a base query type, so it is already dropped here.
		if (msg.getType()!=MSG_TYPE.MSG_TYPE_RESPONSE) {
			log.warn("MESSAGE DROP:Query event, wrong msg type. Type=" + msg.getType());
			return;
		}
		long keyid = msg.getId();
		if (msg instanceof CustomizedMessage) {
			CustomizedMessage cm = (CustomizedMessage)msg;
			if (cm.getCustomizedType()!=CM_MSG_TYPE.MSG_TYPE_RESPONSE) {
				log.warn("MESSAGE(customized) DROP:Query event, wrong msg type. Type=" + cm.getCustomizedType());
				return;
			}
			// The lookup key is the answered query's id when one is set, otherwise the response's
			// own id; e.g. answerToMessageId 5000 makes the lookup use 5000, not the response id.
			if (cm.getAnswerToMessageId()>0) keyid=cm.getAnswerToMessageId();
		}
		MessageStatus ms = repository.get(keyid);
		if (ms!=null) {
			if (log.isDebugEnabled()) log.debug("Recieved responce. ID="+msg.getId()+", response to MSG ID="+keyid);
			// The status rejects a response whose answered id differs from its own query id, and
			// then nothing is notified.
			if (ms.setMsgResponse(msg)) {
				synchronized (ms) {
					// Wakes one thread waiting on this status's monitor.
					ms.notify();
				}
				// A synchronous status is removed after its first accepted response. An
				// asynchronous one stays so it can collect more responses until run expires it.
				if (ms.getMode()==MODES.SYNCHRO) repository.remove(keyid);
				if (log.isDebugEnabled()) log.debug("Processed responce message OK");
			} else log.error("MessageStatus rejected responce message");
		} else {
			log.warn("MESSAGE DROP:Response event, messageStatus with this id not found. Id="+msg.getId());
		}
	}
	
	void notifySending() {
		if (log.isDebugEnabled()) log.debug("Notifying sending");
		synchronized (MessageRepository.this) {
			asynchNotified=true;
			this.notify();
		}
	}

	@Override
	public void run() {
		// With nothing scheduled, the thread waits until notified.
		long sleepTime=Long.MAX_VALUE;
		if (log.isDebugEnabled()) log.debug("Entered run");
		while (true) {
			if (log.isDebugEnabled()) log.debug("Sleep forewer="+(sleepTime==Long.MAX_VALUE)+", asynchNotified="+asynchNotified+", sleepTime="+sleepTime);
			synchronized (this) {
				// A zero or negative sleep time means a resend is already due, so the wait is
				// skipped.
				if (sleepTime>0&&!asynchNotified) {
					try {
						this.wait(sleepTime);
					} catch (InterruptedException e) {
					}
				}
				asynchNotified=false;
			}
			if (log.isDebugEnabled()) log.debug("Completed sleep");
			// Works on a snapshot so the map can change during the pass; statuses added later are
			// seen on the next pass.
			MessageStatus[] arms = repository.values().toArray(new MessageStatus[0]);
			if (log.isInfoEnabled()) {
				log.info("!!LEAK CHECK!! Statuses in array " + arms.length);
			}
			for (int i=0;i<arms.length;i++) {
				// Expiry is checked before resending, so an asynchronous status whose last
				// interval has passed is removed rather than sent again.
				if (arms[i].getMode()==MODES.ASYNCHRO&&arms[i].isAllWaitingIntervalsEnded()) {
					if (log.isDebugEnabled()) log.debug("Message " + arms[i].getMsgId() + " has no time to wait answer. Let's remove it from repository");
					repository.remove(arms[i].getMsgId());
				} else if (arms[i].needToResendNow()){
					arms[i].sendMessage();
					// An asynchronous send with no listener has nobody to receive an answer, so
					// the status is dropped once it has been sent.
					if (arms[i].getMode()==MODES.ASYNCHRO&&!arms[i].isListenerForAsynchronousMessagingSet()&&arms[i].getStatus()==STATUSES.STATUS_SENT) {
						if (log.isDebugEnabled()) log.debug("Message " + arms[i].getMsgId() + " was sent in asynchronous mode without any listener defined. Remove it now from waiting answer list");
						repository.remove(arms[i].getMsgId());
					}
				}
			}
			long nearestTime=Long.MAX_VALUE;
			for (int i=0;i<arms.length;i++) {
				if (arms[i].getNextSendTime()<nearestTime) nearestTime=arms[i].getNextSendTime();
			}
			// E.g. a nearest send time of 13000 at 12500 gives a 500 ms wait; received statuses
			// and those without retries report Long.MAX_VALUE and do not shorten it.
			if (nearestTime==Long.MAX_VALUE) sleepTime=Long.MAX_VALUE; else sleepTime=nearestTime - System.currentTimeMillis();
		}
	}
}
