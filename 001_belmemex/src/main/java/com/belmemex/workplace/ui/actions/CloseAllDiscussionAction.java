/*
 * Closes every discussion tab held in a map shared with the caller by disposing each tab and then
 * emptying the map.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.CTabItem;

/**
 * This class implements the close all discussion action.  It will remove all the opened discussions.
 */
public class CloseAllDiscussionAction extends Action {

  /**
   * Map from the caller; only its values, which must be CTabItems, are used here.
   */
  Map openDiscussions;

  /**
   * Constructor.
   */
  public CloseAllDiscussionAction(Map discussionsTabs) {
      super();
      setText(WorkplacePlugin.getResourceString("CloseAllDiscussionAction.label"));
      setToolTipText(WorkplacePlugin.getResourceString("CloseAllDiscussionAction.tooltip"));
      setDescription(WorkplacePlugin.getResourceString("CloseAllDiscussionAction.description"));

      this.openDiscussions = discussionsTabs;
  }

    @Override
  public void run() {
      // Any value that is not a CTabItem fails the cast below with ClassCastException.
      Object[] toBeClosedTabs = this.openDiscussions.values().toArray();

      for (int i = 0; i < toBeClosedTabs.length; i++) {
          ((CTabItem)toBeClosedTabs[i]).dispose();
      }

      // Cleared in one step after all tabs are disposed, so no entry refers to a disposed tab.
      this.openDiscussions.clear();

  }


}
