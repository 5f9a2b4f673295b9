package com.belmemex.workplace.ui.discussions;

import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.services.IUnreadMarkDispatcher;
import com.belmemex.workplace.services.UnreadMarkManager;

/**
 * Unread mark dispatcher for discussion items. The items are not shown on their own: a new
 * item marks the discussion it belongs to as unread, where the user sees it.
 */
public class DiscussItemUnreadMarkDispatcher implements IUnreadMarkDispatcher {

    /**
     * Marks the discussion of the item as unread. An item that belongs to no discussion is
     * left unmarked.
     * @param object the discussion item
     */
    public void addUnreadMark(IObject object) {
        IObject discussion = getDiscussion(object);
        if (discussion != null && !UnreadMarkManager.getInstance().hasUnreadMark(discussion)) {
            UnreadMarkManager.getInstance().addUnreadMark(discussion);
        }
    }

    /**
     * Removes an unread mark of the item itself; the mark of its discussion is removed when the
     * discussion is opened or marked as read.
     * @param object the discussion item
     */
    public void removeUnreadMark(IObject object) {
        if (object != null && UnreadMarkManager.getInstance().hasUnreadMark(object)) {
            UnreadMarkManager.getInstance().removeUnreadMark(object);
        }
    }

    private IObject getDiscussion(IObject object) {
        DiscussItem item = DiscussItem.wrapDiscussItemInstance(object);
        return item != null ? item.getDiscussionByDiscussionItems() : null;
    }
}
