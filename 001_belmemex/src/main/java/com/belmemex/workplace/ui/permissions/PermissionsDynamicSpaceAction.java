/*
 * Opens DynamicSpacePermissionsDialog for the stored adapter and user, parented to the active
 * workbench window's shell, each time the action runs.
 */
package com.belmemex.workplace.ui.permissions;

import com.belmemex.models.base.User;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

/**
 * Action for permissions changing.
 * 
 */
public class PermissionsDynamicSpaceAction extends Action {
    IDynamicSpaceAdapter dsAdapter;

    User user;

    public PermissionsDynamicSpaceAction(IDynamicSpaceAdapter dsAdapter, String title, User user) {
        super(title);

        this.dsAdapter = dsAdapter;
        this.user = user;
    }

    @Override
    public void run() {
        // The dialog stores its own changes in okPressed, so the return code of open() is not
        // needed here.
        new DynamicSpacePermissionsDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), dsAdapter,
                user).open();
    }
}
