package com.belmemex.p2prs.presenceTL;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

/**
 * Utils class for the peer handling
 */
class PeerPingInfo implements Comparable<PeerPingInfo> {
    private static final Log log = LogService.getLog(PeerPingInfo.class);

    /*
     * Local states.
     * - STATE_NOT_SENT and STATE_SENDING_ERR are below the separator
     * - STATE_SENDING_IN_PROGRESS, STATE_SENT and STATE_RECEIVED_ANSWER are
     *   above the separator
     * Only the transitions listed in setState are allowed.
     */
    /**
     * State, designating, that an error has occured, when trying to send message
     * to this peer
     */
    public static final int   STATE_SENDING_ERR = -20;
    
    /**
     * State of the record, designating, that the message has not been sent
     * to this peer yet
     */
    public static final int   STATE_NOT_SENT = -10;
    
    /**
     * Separator of the states.
     * Less than this value are the not sent and sending error states.
     * Bigger than this value are all other states
     */
    public static final int   STATE_SEPARATOR = 0;    
    
    /**
     * State, designating, that the system is currently trying to send message
     * to this peer
     */
    public static final int   STATE_SENDING_IN_PROGRESS = 10;
    
    /**
     * State of the record, designating, that the message has already been sent
     * on this peer
     */
    public static final int   STATE_SENT = 20;
    
    /**
     * State, designating, that the answer to the message, sent to that peer
     * was received
     */
    public static final int   STATE_RECEIVED_ANSWER = 40;

    /**
     * ID of the peer
     */
    String peerID;
    
    /**
     * Current state of this ping info. Consists of 2 separated part by the
     * internal separator value
     */
    private int state = STATE_NOT_SENT;
    
    /**
     * Max number of retries
     */
    private int retries;
    
    /**
     * Current number of retries
     */
    private int retryN = 0;
    
    /**
     * Sending time tick
     */
    private long send_at = 0; 
    
    /**
     * First step time.
     * The wait time after a sending is
     * ((deltaWaitStep * retryN) + firstWaitStep)
     */
    private long firstWaitStep;

    /**
     * Delta time step, added to the wait time for every retry already done
     */
    private long deltaWaitStep;
    
    // whether sleep time calculation is allowed even when no retries are left
    private boolean allow4SleepCalculation = true;
    
    /**
     * Cleared by the first notifyNotResp call, so the handler hears about this peer at most once.
     */
    private boolean notificationNotRespondingEnabled = true;
    
    /**
     * Flag, indicating, that this peer is notified
     */
    private boolean isNotified = false;
    private IPeerNotRespondingHandler handler;
    
    /**
     * notifyNotResp calls the handler without a null check, so it must be non-null if that method
     * is used.
     */
    PeerPingInfo(String jxtaUserId, int retries,
    		long firstWaitStep, long deltaWaitStep,
    		IPeerNotRespondingHandler handler) {
    	this.peerID = jxtaUserId;
        this.retries = retries;
        this.firstWaitStep = firstWaitStep;
        this.deltaWaitStep = deltaWaitStep;
        this.handler = handler;
    }

    
    /**
     * Method for debugging, using logger as a simple output console
     * 
     * @return string value to dump to the logger output
     */
    private String dump() {
		String status = "";
		// A state value without a case leaves the name empty in the dump.
		switch (state) {
    		case STATE_SENDING_ERR:
    			status = "STATE_SENDING_ERR";
    			break;
    		case STATE_NOT_SENT:
    			status = "STATE_NOT_SENT";
    			break;
    		case STATE_SENDING_IN_PROGRESS:
    			status = "STATE_SENDING_IN_PROGRESS";
    			break;
    		case STATE_SENT:
    			status = "STATE_SENT";
    			break;
    		case STATE_RECEIVED_ANSWER:
    			status = "STATE_RECEIVED_ANSWER";
    			break;
		}
		
        return "PeerPingInfo:peerID|state|retries_total|retryN|send_at|firstWaitStep|deltaWaitStep|" +
        	peerID        	+ "|" +
        	status 			+ "|" +
        	retries     	+ "|" + 
        	retryN        	+ "|" + 
        	send_at         + "|" +
        	firstWaitStep   + "|" +
            deltaWaitStep;
    }
    
    
    /**
     * Getter for current state value
     * 
     * @return current state of this PeerPingInfo object
     */
    public int getState() {
    	return state;
    }

    /**
     * Getter for is-notified flag state
     * 
     * @return flag, indicating, that this peer is notified
     */
    public boolean getIsNotified() {
    	return isNotified;
    }
    
    /**
     * PeerPingInfo state setter
     * 
     * @param newState is the new state for this PeerPingInfo object
     */
    public synchronized void setState(int newState) {
    	// Passes false, so this overload can never move the state to STATE_RECEIVED_ANSWER. Asking
    	// for it only sets isNotified.
    	setState(newState, false);
    }

    /**
     * PeerPingInfo state setter, with when answer already recveived flag
     * 
     * @param state is the new state for this PeerPingInfo object
     * @param isAnswerReceived flag, indicating, that the answer has already
     *          been received
     */
    public synchronized void setState(int state, boolean isAnswerReceived) {
    	// Disallowed transitions are ignored silently. No case leads back to STATE_NOT_SENT, so a
    	// record never returns to it. No case leaves STATE_RECEIVED_ANSWER, so that state is
    	// final.
    	if (log.isDebugEnabled()) {
    		log.debug("Asked to change state to " + state + " for info=" + dump());
    	}
    	// allowed state transitions
        switch (state) {
	        case STATE_SENDING_IN_PROGRESS:
	        	// allowed: not_sent, sending_err, sent
	        	// disallowed: sending_in_progress
	        	if (this.state == STATE_NOT_SENT || this.state == STATE_SENDING_ERR ||
	        			this.state == STATE_SENT) {
		        	this.state = state;
	        	}
	        	break;
	        case STATE_SENT:
	        	// allowed: not_sent, sending_err, sending_in_progress 
	        	// disallowed: sent
	        	if (this.state == STATE_NOT_SENT || this.state == STATE_SENDING_ERR ||
	    				this.state == STATE_SENDING_IN_PROGRESS) {
	        		this.state = state;
	        	} 
	        	break;
	        case STATE_SENDING_ERR:
	        	// allowed: not_sent, sending_in_progress, sent
	        	// disallowed: sending_err
	        	if (this.state == STATE_NOT_SENT || this.state == STATE_SENT ||
    	    			this.state == STATE_SENDING_IN_PROGRESS) {
	        		this.state = state;
	        	}
	        	break;
	        case STATE_RECEIVED_ANSWER:
	        	// allowed: sending_in_progress, sent
	        	// disallowed: not_sent, sending_err, answered
	        	if (this.state == STATE_SENDING_IN_PROGRESS || this.state == STATE_SENT) {
		        	// the state changes only when the answer is marked as received
		        	if (isAnswerReceived) {
		        		this.state = state;
		        	} else {
		        		log.debug("state has NOT changed to ANSWERED");
		        	}
	        	}
	        	// Set whenever STATE_RECEIVED_ANSWER is requested, even if the state itself did
	        	// not change.
	        	isNotified = true;
	        	break;
        }
        
    	if (log.isDebugEnabled()) {
        	log.debug("Changing completed. New data=" + dump());
    	}
    }

    /**
     * Denies sleep time calculation once no retries are left
     */
    public void setDenied4SleepCalculation() {
    	allow4SleepCalculation = false;
    }
    
    /**
     * Returns allower, if sleep time calculation for this peer is enabled now
     * 
     * @return flag, if sleep calculation can be performed now
     */
    public boolean leftRetries4SleepCalculation() {
    	// Always true until setDenied4SleepCalculation is called. After that it depends only on
    	// the retries left.
    	if (allow4SleepCalculation || (retries > retryN)) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Returns allower, if available retries are still available
     * 
     * @return flag, that indicates if available retries number is greater than
     *          the retries, performed
     */
    public boolean leftRetries() {
        // With retries 3 this is true until markSendingDone has run three times. With retries 0 or
        // less it is never true.
        if (retries > retryN) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Get current send at milliseconds
     * 
     * @return current send at milliseconds
     */
    public long getSend_at() {
        return send_at;
    }
    
    /**
     * Method, that increments the object private number of retries done and
     * computes the time of the next try
     * 
     * @return time, in milliseconds, of the next try
     */
    public long markSendingDone() {
    	// retryN is read before it is incremented. With firstWaitStep 1000 and deltaWaitStep 500,
    	// the waits for the first three sends are 1000, 1500 and 2000 ms.
    	long sendingDurationMillis = firstWaitStep + deltaWaitStep * retryN++; 
        send_at = System.currentTimeMillis() + sendingDurationMillis;
        return send_at;
    }

    /**
     * Notifies the handler that the peer is not responding. This is done only
     * once, so the flag notificationNotRespondingEnabled is used
     */
    public void notifyNotResp() {
    	if (notificationNotRespondingEnabled) { 
    		handler.handleNoResponse(peerID);
    	} 
    	notificationNotRespondingEnabled = false;
    }

    @Override
    public String toString() {
        return this.dump();
    }

    /* (non-Javadoc)
     * This method is used for sorting ping info
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(PeerPingInfo o2) {
        // Orders by fewer retries done first, then by earlier send time. peerID plays no part
        // here, while equals uses only peerID, so two different peers can compare as 0.
        if (retryN != o2.retryN) {
            return retryN - o2.retryN;
        }
        
        if (send_at != o2.send_at) {
            return (int)(send_at - o2.send_at);
        }

        return 0;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Only peerID is hashed, matching equals. State, retries and timing are ignored, so one
        // peer maps to one entry in a hash-based collection.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((peerID == null) ? 0 : peerID.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof PeerPingInfo))
            return false;
        final PeerPingInfo other = (PeerPingInfo) obj;
        if (peerID == null) {
            if (other.peerID != null)
                return false;
        } else if (!peerID.equals(other.peerID))
            return false;
        return true;
    }
}
