package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.User;
import com.belmemex.workplace.services.DSAdapter;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.text.MessageFormat;
import java.util.Collection;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Action for leaving a dynamic space.
 */
public class LeaveDynamicSpaceAction extends Action {

    /**
     * The DSAdapter containing the dynamic space object.
     */
    private IDynamicSpaceAdapter dsAdapter;

    /**
     * Create a new leaving action
     *
     * @param dsAdapter The adapter of the dynamic space to leave.
     */
    public LeaveDynamicSpaceAction(IDynamicSpaceAdapter dsAdapter) {
        super(WorkplacePlugin.getResourceString("LeaveDynamicSpaceAction.name"));
        this.dsAdapter = dsAdapter;
    }

    /**
     * Setter for the DS adapter
     *
     * @param dsAdapter
     */
    public void setDSAdapter(DSAdapter dsAdapter) {
        this.dsAdapter = dsAdapter;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run() {
        // The dialogs run later on the display thread, so run() may be called from any thread and
        // returns before any dialog opens.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable () {
            public void run() {
                boolean doDelete = true;

                // If we are the only manager we can't leave the dynamic space
                Collection<?> users = dsAdapter.getDynamicSpace().getManagerUserGroup().getUsers();
                // A null manager collection puts no restriction on leaving.
                if (users != null) {
                    // Only a group with exactly one manager blocks leaving, and only when that
                    // manager equals the connection's user; with two or more managers anyone may
                    // leave.
                    if (users.size() == 1) {
                        if (dsAdapter.getConnection().getUser().equals(users.toArray()[0])) {
                            doDelete = false;
                        }
                    }
                }

                if (doDelete) {
                    // Leave the dynamic space
                    String message = WorkplacePlugin.getResourceString("LeaveDynamicSpaceAction.confirmation.titel");
                    String text = WorkplacePlugin.getResourceString("LeaveDynamicSpaceAction.confirmation.message");

                    // The pattern gets the space name as its first argument; if formatting fails,
                    // the unformatted text is shown.
                    try {
                        text = MessageFormat.format(text, dsAdapter.getDynamicSpace().getName());
                    } catch (Exception e) {
                        // Nothing
                    }
                    if (MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                                   message, text)) {
                        // Load the user to delete
                        User deleteUser = (User) dsAdapter.getConnection().getByObjectId(dsAdapter.getConnection().getUser().getId());

                        // Leaving is carried out by deleting the current user's object, reloaded
                        // by id, through the space connection.
                        dsAdapter.getConnection().delete(deleteUser);
                    }
                } else {
                    // Tell the user that the last manager can't leave the dynamic space.
                    String title = WorkplacePlugin.getResourceString("LeaveDynamicSpaceAction.decline.titel");
                    String text = WorkplacePlugin.getResourceString("LeaveDynamicSpaceAction.decline.message");

                    MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                            title, text);

                }
            }
        });
    }
}
