/*
 * Closes every open discussion tab except the one for the given discussion. It walks the shared
 * id-to-tab map, disposing each tab whose key differs from that discussion's id and removing its
 * entry.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.CTabItem;

/**
 * This class implements the close other discussion action.  Any opened discussions except the
 * current one will be removed.
 */
public class CloseOtherDiscussionAction extends Action {

  BObject discussion;
  Map openDiscussions;

  /**
   * Constructor.
   */
  public CloseOtherDiscussionAction(Map discussionsTabs, BObject discussion) {
      super();
      setText(WorkplacePlugin.getResourceString("CloseOtherDiscussionAction.label"));
      setToolTipText(WorkplacePlugin.getResourceString("CloseOtherDiscussionAction.tooltip"));
      setDescription(WorkplacePlugin.getResourceString("CloseOtherDiscussionAction.description"));

      this.openDiscussions = discussionsTabs;
      this.discussion = discussion;
  }

    @Override
  public void run() {

      // Copying the entries to an array lets the loop remove from the map while it walks.
      Object[] toBeClosedTabs = this.openDiscussions.entrySet().toArray();

      for (int i = 0; i < toBeClosedTabs.length; i++) {
         // The cast comes before the key check, so every value, even the one kept, must be a
         // CTabItem.
         CTabItem tab = (CTabItem)((Map.Entry)toBeClosedTabs[i]).getValue();

         // Keys are compared with equals. If the discussion's id is not in the map, every tab is
         // closed.
         if (!this.discussion.getId().equals(((Map.Entry)toBeClosedTabs[i]).getKey())) {
                tab.dispose();
                this.openDiscussions.remove(((Map.Entry)toBeClosedTabs[i]).getKey());
         }
     }


  }


}
