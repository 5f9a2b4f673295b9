/*
 * Lets a permitted user move a dynamic space member into the manager, participant or guest group
 * through three radio menu items, one delegate per item id. Selection changes, perspective events
 * and view init fill the shared adapter and user fields, and initUserGroups turns them into the
 * item's enabled and checked state. run later reads those same fields, so it depends on a
 * selection or init having happened first. It builds a collection holding only the space's group
 * for the item and hands it to ChangePermissionAction. init(IAction) registers a perspective
 * listener that dispose removes again.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.User;
import com.belmemex.models.base.UserGroup;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.ui.members.Member;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * This class implements the dynamic space membership's permission change action.
 */
public class ChangePermissionsActionDelegate implements IWorkbenchWindowActionDelegate, IActionDelegate2,IViewActionDelegate {

    /**
     * Adapter for the space being worked on. It is set by initUserGroups or init(IViewPart) and
     * read by run and isLocalUserManager.
     */
    IDynamicSpaceAdapter dynamicSpaceAdapter = null;
    /**
     * User whose groups are shown and changed, taken from the first selected member. It keeps its
     * old value when a later lookup finds no member.
     */
    User user;
    /**
     * Last action given to init or run; the perspective listener refreshes this one.
     */
    IAction action;
    /**
     * Window the listener was added to, kept with the listener so dispose can remove the same one.
     */
    private IWorkbenchWindow perspectiveWindow;
    private IPerspectiveListener perspectiveListener;

    /**
     * run matches these ids ignoring case. initUserGroups instead tests whether the id contains a
     * group's lowercased name: a group named "Guest" gives "guest", which
     * "changePermission<guest>" contains.
     */
    private static final String MANAGER_ID = "changePermission<manager>";
    private static final String PARTICIPANT_ID = "changePermission<participant>";
    private static final String GUEST_ID = "changePermission<guest>";

    /**
     * Nothing to do here; setup happens in init(IAction) and init(IViewPart).
     */
    public void init(IWorkbenchWindow window) {
    }

    /**
     * The event is not used; the call behaves exactly like run.
     */
    public void runWithEvent(IAction action, Event event) {
      run(action);

    }

   /**
    * Refreshes enabled and checked state from the active editor's space and the selected member.
    * It only ever sets the check and never clears it, which is why selectionChanged unchecks
    * before calling.
    */
   public void initUserGroups(IAction action) {

      Collection setOfMembers = null;

      // A null anywhere along the workbench, window, page and editor chain ends up here. The
      // adapter is cleared, and the user from an earlier selection stays.
      try{
          dynamicSpaceAdapter = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getAdapter(IDynamicSpaceAdapter.class);
          // The members come from the same adapter, so they always belong to the space found just
          // above.
          setOfMembers = ToolBarActionSet.getSelectedMembers(false, dynamicSpaceAdapter);
      } catch (NullPointerException NPE){
        dynamicSpaceAdapter = null;
      }

      if (dynamicSpaceAdapter != null) {
        // An empty member list keeps the user from the previous call.
        if (setOfMembers != null && setOfMembers.size() != 0) {
          // get the selected user
          user = ((Member)setOfMembers.iterator().next()).getUser();
        }
      }

      // enable the action menus
      boolean shouldEnable = (user != null) && (dynamicSpaceAdapter != null) && isLocalUserManager();
      // The && order matters: isLocalUserManager dereferences the adapter, so it runs only once
      // the adapter is known to be non-null.
      action.setEnabled(shouldEnable);

      // set the checked status of the user groups menus : manager, participant, guest
      Collection userGroups = user != null ? user.getUserGroups() : null;

      if (userGroups != null && !userGroups.isEmpty()) {
          Iterator iter = userGroups.iterator();
          UserGroup userGroup;
          while (iter.hasNext()) {
            userGroup = (UserGroup)iter.next();
            String lowerCase = userGroup.getName().toLowerCase();
            // Any group whose name occurs in the id checks the item, so a user in several groups
            // can have several items checked.
            if(action.getId().contains(lowerCase)) {
                // found a matching permission among menu items
                action.setChecked(true);
            }
          }
      }
    }

    /**
     * Starts unchecked; a null or empty selection stops there and leaves the enabled state as it
     * was.
     */
    public void selectionChanged(IAction action, ISelection selection) {
      action.setChecked(false);
      if (selection != null && !selection.isEmpty())
      {
        // The first element is cast to Member, so the selection must hold members.
        user = ((Member) ((IStructuredSelection)selection).getFirstElement()).getUser();
        initUserGroups(action);
      }

    }


  /**
   * Stores the action and listens on the active window, so that activating or changing a
   * perspective refreshes the item against the new editor.
   */
  public void init(IAction action) {
    this.action = action;
    perspectiveWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    perspectiveWindow.addPerspectiveListener(perspectiveListener =
        new IPerspectiveListener() {
            public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspectiveInfo) {
              if(ChangePermissionsActionDelegate.this.action!=null){
                initUserGroups(ChangePermissionsActionDelegate.this.action);
              }
            }

            public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspectiveInfo,
                    String changeId) {
              if(ChangePermissionsActionDelegate.this.action!=null){
                initUserGroups(ChangePermissionsActionDelegate.this.action);
              }
            }
        }
    );
  }

  /**
   * Hands the group named by the action id, compared ignoring case, to ChangePermissionAction as
   * the user's one group. The menu's items are radio items: the item a choice unchecks runs as
   * well, and is left alone. Needs a user and an adapter from an earlier selection or init.
   */
  public void run(IAction action) {
    this.action = action;
    // In a radio group the item being unchecked also runs; returning here means only the newly
    // chosen item acts.
    if (!action.isChecked()) {
      return;
    }
    String actionName = action.getId();

    // Starts empty, so the add below leaves the chosen group alone in it.
    Collection userGroups = new ArrayList();

    // Labels given to ChangePermissionAction as its text, one per group.
    String manager = WorkplacePlugin.getResourceString("member.permissions.manager");
    String participant = WorkplacePlugin.getResourceString("member.permissions.participant");
    String guest = WorkplacePlugin.getResourceString("member.permissions.guest");
    // An id that matches none of the three constants does nothing.
    if (actionName.equalsIgnoreCase(MANAGER_ID)) {
      if(userGroups.contains(dynamicSpaceAdapter.getDynamicSpace().getManagerUserGroup())) {
        userGroups.remove(dynamicSpaceAdapter.getDynamicSpace().getManagerUserGroup());
      } else {
        userGroups.add(dynamicSpaceAdapter.getDynamicSpace().getManagerUserGroup());
      }

      // The adapter and user are whatever the last selection or init left.
      ChangePermissionAction changePermissionAction = new ChangePermissionAction(dynamicSpaceAdapter, user, userGroups);
      changePermissionAction.setText(manager);
      changePermissionAction.run();
    } else if (actionName.equalsIgnoreCase(PARTICIPANT_ID)) {
       if(userGroups.contains(dynamicSpaceAdapter.getDynamicSpace().getParticipantUserGroup())) {
        userGroups.remove(dynamicSpaceAdapter.getDynamicSpace().getParticipantUserGroup());
      } else {
        userGroups.add(dynamicSpaceAdapter.getDynamicSpace().getParticipantUserGroup());
      }
       ChangePermissionAction changePermissionAction = new ChangePermissionAction(dynamicSpaceAdapter, user, userGroups);
       changePermissionAction.setText(participant);
       changePermissionAction.run();
    } else if (actionName.equalsIgnoreCase(GUEST_ID)) {
      if(userGroups.contains(dynamicSpaceAdapter.getDynamicSpace().getGuestUserGroup())) {
        userGroups.remove(dynamicSpaceAdapter.getDynamicSpace().getGuestUserGroup());
      } else {
        userGroups.add(dynamicSpaceAdapter.getDynamicSpace().getGuestUserGroup());
      }
      ChangePermissionAction changePermissionAction = new ChangePermissionAction(dynamicSpaceAdapter, user, userGroups);
      changePermissionAction.setText(guest);
      changePermissionAction.run();
    }
  }

  public void dispose() {
    // Clearing the listener makes a second dispose do nothing.
    if (perspectiveWindow != null && perspectiveListener != null) {
      perspectiveWindow.removePerspectiveListener(perspectiveListener);
      perspectiveListener = null;
    }

  }

  /**
   * Fills the adapter and user from ToolBarActionSet's current space. Unlike initUserGroups, a
   * NullPointerException shows a warning instead of clearing the adapter.
   */
  public void init(IViewPart view) {
    Collection setOfMembers = null;
  // Check that we have a valid adapter
    try {
      dynamicSpaceAdapter = ToolBarActionSet.getCurrentDSAdapter();
      setOfMembers = ToolBarActionSet.getSelectedMembers(false, dynamicSpaceAdapter);

      } catch (NullPointerException NPE) {
          MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                  WorkplacePlugin.getResourceString("DynamicSpacePermissions.fail1.title "),
                                  WorkplacePlugin.getResourceString("DynamicSpacePermissions.fail2.message"));
      }

      if (dynamicSpaceAdapter != null) {
      if (setOfMembers != null && setOfMembers.size() != 0) {
          // get the selected user
          user = ((Member)setOfMembers.iterator().next()).getUser();
        }
      }
  }

  /**
   * Asks the connection's permission manager for the "ChangeRights" right on "DynamicSpace"; it
   * needs a non-null adapter.
   */
  private boolean isLocalUserManager() {

    if (dynamicSpaceAdapter.getConnection().getPermissionManager().isPermitted("DynamicSpace", "ChangeRights"))
        return true;
    else
        return false;
  }

}
