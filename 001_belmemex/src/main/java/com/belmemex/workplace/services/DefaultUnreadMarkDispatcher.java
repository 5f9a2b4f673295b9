package com.belmemex.workplace.services;

import com.belmemex.objectmanager.IObject;

/**
 * Default dispatcher for unread marks.
 * Delegates calls to manager with the same name.
 */
class DefaultUnreadMarkDispatcher implements IUnreadMarkDispatcher {

    /**
     * Calls UnreadMarkManager.getInstance().addUnreadMark(obj);
     * @param obj IObject
     */
    public void addUnreadMark(IObject obj) {
        UnreadMarkManager.getInstance().addUnreadMark(obj);
    }

    /**
     * Calls UnreadMarkManager.getInstance().removeUnreadMark(obj);
     * @param obj IObject
     */
    public void removeUnreadMark(IObject obj) {
        UnreadMarkManager.getInstance().removeUnreadMark(obj);
    }
}
