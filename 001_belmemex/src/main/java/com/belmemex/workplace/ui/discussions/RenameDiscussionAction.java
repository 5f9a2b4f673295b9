/*
 * Renames a discussion by editing its "subject" property in an input dialog prefilled with the
 * current subject, and stores the object only when the user confirms. The action is enabled only
 * for a non-empty selection whose class the connection's permission manager allows to "Modify".
 */
package com.belmemex.workplace.ui.discussions;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.ObjectAction;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class RenameDiscussionAction extends ObjectAction {

    public RenameDiscussionAction() {

        setText(WorkplacePlugin.getResourceString("RenameDiscussionAction.label"));
        setToolTipText(WorkplacePlugin
                .getResourceString("RenameDiscussionAction.tooltip"));
        setDescription(WorkplacePlugin
                .getResourceString("RenameDiscussionAction.description"));
    }

    public void run(final IObjectsContentProvider provider,
            final IStructuredSelection selection) {
        // Guards against a null provider or selection and against a first element that is not a
        // BObject.
        if (provider != null && selection != null && selection.getFirstElement() instanceof BObject) {

            BObject discussion = (BObject) selection.getFirstElement();

            IInputValidator validator = new IInputValidator() {

                // Null, empty or whitespace-only text is rejected. For example, "   " trims to
                // length 0 and returns the resource message, which InputDialog shows while keeping
                // OK disabled.
                public String isValid(String newText) {
                    if (newText == null || newText.trim().length() == 0) {
                        return WorkplacePlugin
                                .getResourceString("NewDiscussion.empty.message");
                    }
                    return null;
                }
            };

            InputDialog dialog = new InputDialog(PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getShell(), WorkplacePlugin
                    .getResourceString("RenameDiscussion.titel"),
                    WorkplacePlugin
                            .getResourceString("NewDiscussion.message"),
                    (String) discussion.getProperty("subject"), validator);
            // TitleAreaDialog.OK is the shared Window.OK constant, so it matches what
            // InputDialog.open returns on confirm.
            if (dialog.open() == TitleAreaDialog.OK) {
                // The value is stored untrimmed; " Plan " keeps its spaces, since trimming is only
                // used for validation.
                discussion.setProperty("subject", dialog.getValue());
                discussion.store();
            }
        }
    }

    public boolean isEnabled(IObjectsContentProvider provider,
            IStructuredSelection selection) {
        if (selection != null && !selection.isEmpty()) {
            BObject discussion = (BObject) selection.getFirstElement();
            // The permission check uses the class's getName, whereas the statistics calls
            // elsewhere use getFullName.
            return provider.getDynamicSpaceAdapter().getConnection().getPermissionManager().isPermitted(
                        discussion.getClassDescriptor().getName(), "Modify");
        }
        return false;
    }
}
