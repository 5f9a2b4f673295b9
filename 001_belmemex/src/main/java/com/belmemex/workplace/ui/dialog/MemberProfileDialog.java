/*
 * Shows one user's profile in a resizable, application-modal dialog that has a single Close
 * button. createDialogArea builds a TeamMemberProfilePage, gives it the user as a selection and
 * adds a separator below it; with a null user no page is built. close disposes the page only when
 * the base close succeeds.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.models.base.User;
import com.belmemex.workplace.ui.IPropertiesPage;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * UI Dialog to display member profile.
 */
public class MemberProfileDialog extends Dialog {

    /**
     * Both strings are resolved once, when the class loads, from the plugin's resource strings.
     */
    private static final String CLOSE_LABEL = WorkplacePlugin.getResourceString("CloseButton.label");
    private static final String CLOSE_TOOLTIP = WorkplacePlugin.getResourceString("CloseButton.tooltip");

    private User user;
    private Button buttonClose;
    private IPropertiesPage profilePage;

    /**
     * Constructor.
     * @param parentShell parent shell.
     * @param user user whose profile is shown.
     */
    public MemberProfileDialog(Shell parentShell, User user) {
        super(parentShell);
        // MAX lets the user maximize the dialog, and APPLICATION_MODAL blocks the application's
        // other windows while it is open.
        setShellStyle(SWT.DIALOG_TRIM | SWT.MAX | SWT.APPLICATION_MODAL);
        this.user = user;
    }

    /**
     * Create dialog area.
     * @param parent parent composite.
     * @return created composite.
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        // With a null user no page is created, profilePage stays null, and close then skips
        // disposal.
        if (user != null) {
            profilePage = new TeamMemberProfilePage();
            // The page is initialised first, its controls are built next, and only then is it
            // given the user as a one-element selection.
            profilePage.init(null);
            String title = DialogPropertiesHelper.getProperty("title", "showProfile");
            getShell().setText(title);
            Control controls = profilePage.createPageArea(parent);
            StructuredSelection selection = new StructuredSelection(user);
            profilePage.setSelection(selection);

            Label label = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
            label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            // Packing with changed set to true recomputes the page's size from its content before
            // the dialog sizes itself around it.
            controls.pack(true);
            return controls;
        } else {
            return null;
        }
    }

    /**
     * Create buttons.
     * @param parent parent composite.
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // Passing true makes Close the default button, so pressing Enter closes the dialog.
        buttonClose = createButton(parent, IDialogConstants.CLOSE_ID, CLOSE_LABEL, true);
        buttonClose.setToolTipText(CLOSE_TOOLTIP);

        buttonClose.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                // The listener closes the dialog directly, because JFace's buttonPressed acts only
                // on the OK and Cancel ids.
                close();
            }
        });

        buttonClose.setFocus();
    }

    /**
     * Close the dialog and dispose profile page.
     * @return boolean result.
     */
    @Override
    public boolean close() {
        // Disposal waits for super.close to report success, so a close that is refused keeps the
        // page alive.
        boolean close = super.close();
        if (close && profilePage != null) {
            profilePage.dispose();
        }
        return close;
    }
}
