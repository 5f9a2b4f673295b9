/*
 * Opens the user-notification dialog addressed to one member, prefilled with a reply text built
 * from a resource pattern, the member's full name and the message being answered.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.members.Member;
import com.belmemex.workplace.ui.notification.users.SendUserNotificationDialog;
import com.belmemex.workplace.util.ProcessLineBreaksHelper;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

public class ReplyMessageAction extends Action{
    
    Member user;
    IDynamicSpaceAdapter dsAdapter;
    String message;

    public ReplyMessageAction(Member user, IDynamicSpaceAdapter dsAdapter, String message) {
        this.user = user;
        this.dsAdapter = dsAdapter;
        this.message = message;
        setText(WorkplacePlugin.getResourceString("SendUserNotificationDialog.reply.label"));
        setToolTipText(WorkplacePlugin.getResourceString("SendUserNotificationDialog.reply.tooltip"));
    }

    @Override
    public void run() {
        if (user == null){
            return;
        }
        SendUserNotificationDialog diag = new SendUserNotificationDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), dsAdapter, new Member[]{user});
        String fullName = user.getFullName();
        diag.setInitialText(
                ProcessLineBreaksHelper.processLineBreaks(
                        WorkplacePlugin.getResourceString("SendUserNotificationDialog.reply.startMessage", new String[]{fullName, message})
                ));
        diag.open();
    }

    @Override
    public boolean isEnabled() {
        boolean enabled = false;
        // Enabled for any account status other than offline. setEnabled stores the result so the
        // action's state matches what is returned.
        if (user.getAccountStatus() != AccountStatus.STATUS_OFFLINE){
            enabled = true;
        }
        setEnabled(enabled);
        return enabled;
    }
}
