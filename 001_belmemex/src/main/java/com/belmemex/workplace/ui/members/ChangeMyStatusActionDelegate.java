/*
 * Enables or disables the online, busy and offline status actions and runs the chosen one.
 * Enablement is recomputed when the action is bound, when the selection changes, when the action
 * runs, and on workbench perspective and part events. The listeners for those events are
 * registered on the first setActivePart call. An action is enabled only when one of two
 * perspectives is active, a space is found, and exactly one member is selected. That member must
 * be the logged-in account, and the action must not match the current presence status.
 */
package com.belmemex.workplace.ui.members;

import com.belmemex.database.Personal;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.actions.ChangeMyStatusAction;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;

import java.util.Collection;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * This class handles the actions that change the status of the current user
 */
public class ChangeMyStatusActionDelegate implements IObjectActionDelegate {

  /**
   * Last action handed in by the workbench; updateActionEnablement enables or disables this one,
   * so it must be set before any listener fires.
   */
  private IAction mAction;
  private Collection selectedMembers;
  /**
   * Reassigned inside updateActionEnablement after the selected members are fetched, so each
   * member lookup uses the space found by the previous update.
   */
  private IDynamicSpaceAdapter mDynamicSpaceAdapter;
  /**
   * Keeps the perspective and part listeners from being registered again on later setActivePart
   * calls.
   */
  private boolean mListenersAdded;

  /**
   * Compared case-insensitively in run; in the workbench perspective, enablement checks whether
   * these ids contain the lowercase status word.
   */
  private static final String ONLINE_ACTION_ID = "changestatusId<online>";
  private static final String BUSY_ACTION_ID = "changestatusId<busy>";
  private static final String OFFLINE_ACTION_ID = "changestatusId<offline>";

  public ChangeMyStatusActionDelegate() {

  }

  public void init(IViewPart targetPart) {
  }

  @Override
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    this.mAction = action;

    // Listeners attach to the window and page that are active at the first call only.
    if (!mListenersAdded) {
      mListenersAdded = true;
      PlatformUI.getWorkbench().getActiveWorkbenchWindow().addPerspectiveListener(new IPerspectiveListener() {
        @Override
        public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
          updateActionEnablement();
        }

        @Override
        public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
          updateActionEnablement();
        }
      });
      PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().addPartListener(new IPartListener() {
        @Override
        public void partActivated(IWorkbenchPart part) {
          updateActionEnablement();
        }

        @Override
        public void partBroughtToTop(IWorkbenchPart part) {
          updateActionEnablement();
        }

        @Override
        public void partClosed(IWorkbenchPart part) {
          updateActionEnablement();
        }

        @Override
        public void partDeactivated(IWorkbenchPart part) {
          updateActionEnablement();
        }

        @Override
        public void partOpened(IWorkbenchPart part) {
          updateActionEnablement();
        }
      });
    }
    updateActionEnablement();
  }

  @Override
  public void run(IAction action) {
    updateActionEnablement();

    String actionId = action.getId();

    // status codes: 2 = busy, 0 = offline, 1 = online
    ChangeMyStatusAction changeMyStatusAction;
    // Any id other than busy or offline, including an unknown one, falls through to online.
    if (actionId.equalsIgnoreCase(BUSY_ACTION_ID)) {
      changeMyStatusAction = new ChangeMyStatusAction(AccountStatus.STATUS_BUSY);
    } else if (actionId.equalsIgnoreCase(OFFLINE_ACTION_ID)) {
      changeMyStatusAction = new ChangeMyStatusAction(AccountStatus.STATUS_OFFLINE);
    } else {
      changeMyStatusAction = new ChangeMyStatusAction(AccountStatus.STATUS_ONLINE);
    }

    changeMyStatusAction.run();
  }

  @Override
  public void selectionChanged(IAction action, ISelection selection) {
    this.mAction = action;
    updateActionEnablement();
  }

  /**
   * This method updates the action enablement based on what is selected in the UI
   */
  private void updateActionEnablement() {
    // The empty default fails both perspective comparisons, so a missing window, page or
    // perspective disables the action.
    String currentPerspectiveId = "";
    try {
      currentPerspectiveId = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
          .getPerspective().getId();
    } catch (NullPointerException npe) {
      //no Perspective is active
    }

    Object selectedMembersArray[] = null;

    // get the selected members
    selectedMembers = ToolBarActionSet.getSelectedMembers(false, mDynamicSpaceAdapter);

    // A null member collection leaves the array null, which fails the single-member test below and
    // disables the action.
    if (selectedMembers != null) {
      selectedMembersArray = selectedMembers.toArray();
    }

    if (currentPerspectiveId.equals(WorkplacePerspectiveFactory.ID)) {

      /* get the selected space - if a non space editor part is activated - we will have to handle without an
       * active space
       */
      mDynamicSpaceAdapter = null;
      try {
        // No active editor, or one without this adapter, leaves the adapter null and so disables
        // the action.
        mDynamicSpaceAdapter =
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .getActiveEditor().getAdapter(IDynamicSpaceAdapter.class);
      } catch (NullPointerException npe) {
        //there is no active editor at the moment
      }

      // Enables only when the single selected Member's account id equals the logged-in account's
      // id; the cast expects Member elements.
      if (mDynamicSpaceAdapter != null && selectedMembersArray != null && selectedMembersArray.length == 1
          && ((Member) selectedMembersArray[0]).getAccountId().equals(Personal.getAccount().getAccountId())) {

        // get the current presence status and check if the action is equals the current one
        PresenceService.getInstance();
        String action =
            PresenceService.getStatusString(PresenceService.getCurrentStatus()).toLowerCase();

        // Example: if the status string were Busy, it becomes busy, changestatusId<busy> contains
        // it, and so the busy action is disabled while the online and offline actions stay
        // enabled.
        if (mAction.getId().contains(action)) {
          mAction.setEnabled(false);
        } else {
          mAction.setEnabled(true);
        }

      } else {
        mAction.setEnabled(false);
      }

    } else if (currentPerspectiveId.equals("com.belmemex.workplace.ui.MySpacesPerspectiveFactory")) {

      // get the selected space
      mDynamicSpaceAdapter = ToolBarActionSet.getSelectedSpace();

      if (mDynamicSpaceAdapter != null && selectedMembersArray != null && selectedMembersArray.length == 1
          && ((Member) selectedMembersArray[0]).getAccountId().equals(Personal.getAccount().getAccountId())) {

        // get the current presence status and check if the action is equals the current one
        PresenceService.getInstance();
        String action =
            PresenceService.getStatusString(PresenceService.getCurrentStatus()).toLowerCase();

        // Here the match uses the action's label instead of its id, so a label must contain the
        // lowercase status word for the matching action to be disabled.
        if (mAction.getText().contains(action)) {
          mAction.setEnabled(false);
        } else {
          mAction.setEnabled(true);
        }
      } else {
        mAction.setEnabled(false);
      }
    } else {
      mAction.setEnabled(false);
    }
  }

}
