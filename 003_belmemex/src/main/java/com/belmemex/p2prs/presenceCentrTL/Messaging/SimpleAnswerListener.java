package com.belmemex.p2prs.presenceCentrTL.Messaging;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

/**
 * Abstract listener, that will be called when the answer for a sent message
 * has been received from the socket peer
 */
public abstract class SimpleAnswerListener {
    
    /**
     * Logger
     */
	private static final Log log = LogService.getLog(SimpleAnswerListener.class);

    /**
     * Method, called when answer will has to be processed
     * 
     * @param ms is the message status to get answer for
     */
	void answerReceived(MessageStatus ms) {
		// Only statuses marked received are processed. Any other status is logged and ignored.
		if (ms.getStatus() != MessageStatus.STATUSES.STATUS_RECEIVED) {
			log.error("Listener was called for MessageStatus, with not received answer");
			return;
		}
		
		Message msgs[] = ms.getMsgResponse();
		// Unlike Messenger.readMessage, every response in the array is passed on, not only the
		// first.
		for (int i = 0; i < msgs.length; i++) {
			if (msgs[i] == null) {
				log.error("Response message must not be null");
			} else {
				if (msgs[i].getParam() == null) {
					if (log.isDebugEnabled()) {
						log.debug("Param=null in the result message");
					}
					// A null param is handed on as an empty array, so processAnswer never receives
					// null.
					processAnswer(msgs[i].getCmdCode(), ms.getMsgId(), new byte[0]);
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Param!=null in the result message");
					}
					// Every answer is reported with the sent message's ID, the value asynchSend
					// returned, not an ID of the answer itself.
					processAnswer(msgs[i].getCmdCode(), ms.getMsgId(), msgs[i].getParam());
				}
				// Each response is marked processed only after processAnswer returns. If it
				// throws, this response and the rest stay unmarked.
				ms.responseMessageProcessed(msgs[i]);
			}
		}
	}

    /**
     * Method, that should be implemented as an additional message processing
     * routine for the answered messages
     * 
     * @param cmdCode is the command code of the answer
     * @param msgId is the ID of the answer message 
     * @param param is the parameters of the answer message
     */
	protected abstract void processAnswer(int cmdCode, long msgId, byte[] param);
}
