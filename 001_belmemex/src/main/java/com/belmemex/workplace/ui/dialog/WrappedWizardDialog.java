package com.belmemex.workplace.ui.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

/**
 * A Wizard dialog that sets the default button of the dialog.
 */
public class WrappedWizardDialog extends WizardDialog
{

    public WrappedWizardDialog(Shell shell, IWizard wizard)
    {
        super(shell, wizard);
    }

    @Override
    public void updateButtons()
    {
        // Runs after the superclass so this default button setting wins.
        super.updateButtons();

        // Set the default button of the shell
        // An enabled Next button becomes the default, so Enter moves the wizard forward.
        Button nextButton = getButton(IDialogConstants.NEXT_ID);
        if (nextButton != null && nextButton.isEnabled())
        {
            getShell().setDefaultButton(nextButton);
        }
    }
}
