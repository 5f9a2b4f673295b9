package com.belmemex.workplace.services;

import com.belmemex.objectmanager.IObject;

public interface IUnreadMarkDispatcher {
    
    /**
     * call to generate notification on adding unread mark for specific object. 
     * @param object
     */
    void addUnreadMark (final IObject object);
    
    /**
     * call to generate notification on removing unread mark for specific object. 
     * @param object
     */
    void removeUnreadMark (final IObject object);

}
