package com.belmemex.p2ptl.presence;

/**
 * @page pm Presence pattern
 * Publish-subscribe
 * 
 * Used for nodes /sessions presence detection.
 */
public interface IPresenceHandler {
    /**
     * Method is called upon a PRESENCE event from the net.
     * 
     * @param presenceEvent the presence event
     */
    public void handle(PresenceEvent presenceEvent);
}
