/*
 * Closes one discussion's tab by looking it up by the discussion's id in a shared map, disposing
 * it and dropping its entry.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.CTabItem;

/**
 * This class implements the close discussion action.  It will remove the current discussion.
 */
public class CloseDiscussionAction extends Action {

  BObject discussion;
  /**
   * Keys are discussion ids and values the open tabs, shared with whoever opens discussions.
   */
  Map openDiscussions;

  /**
   * Constructor.
   */
  public CloseDiscussionAction(Map discussionsTabs, BObject discussion) {
      super();
      setText(WorkplacePlugin.getResourceString("CloseDiscussionAction.label"));
      setToolTipText(WorkplacePlugin.getResourceString("CloseDiscussionAction.tooltip"));
      setDescription(WorkplacePlugin.getResourceString("CloseDiscussionAction.description"));

      this.openDiscussions = discussionsTabs;
      this.discussion = discussion;
  }

    @Override
  public void run() {

      // A missing id does nothing, so running the action twice is harmless.
      if (this.openDiscussions.containsKey(discussion.getId())) {
          // A value that is not a CTabItem is neither disposed nor removed.
          if (this.openDiscussions.get(discussion.getId()) instanceof CTabItem) {
                ((CTabItem)this.openDiscussions.get(discussion.getId())).dispose();
                this.openDiscussions.remove(discussion.getId());
          }
      }

  }


}
