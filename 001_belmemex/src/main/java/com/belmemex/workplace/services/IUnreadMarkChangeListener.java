package com.belmemex.workplace.services;

/**
 * Listener for unread mark service
 */

public interface IUnreadMarkChangeListener {

    
    void objectStatusChanged  (UnreadMarkEvent event);
    
    /**
     * Full reload of unread marks 
     */
    void reload ();
}
