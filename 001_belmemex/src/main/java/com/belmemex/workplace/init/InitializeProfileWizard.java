package com.belmemex.workplace.init;

import com.belmemex.workplace.util.InitializationPropertiesHelper;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;

/**
 * The initial user's profile wizard This wizard is meant to initialize the user's settings
 * 
 */
public class InitializeProfileWizard extends Wizard {

    /**
     * The update profile wizard page instance
     */
    private UpdateProfileWizardPage mUpdateProfilePage;

    /**
     * The 'getting oriented' wizard page instance
     */
    private GettingOrientedWizardPage mGettingOrientedPage;

    /**
     * The default constructor
     */
    public InitializeProfileWizard() {

        // Set the title
        setWindowTitle(InitializationPropertiesHelper.getProperty("title"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPages() {

        // Add the 'update profile'
        mUpdateProfilePage = new UpdateProfileWizardPage();

        // Add the page
        addPage(mUpdateProfilePage);

        // Add the 'getting oriented' page
        mGettingOrientedPage = new GettingOrientedWizardPage();

        // Add the page
        addPage(mGettingOrientedPage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canFinish() {

        // Finish is available only if update profile page is completed
        return mUpdateProfilePage.isPageComplete();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean performFinish() {

        // Show that we are working now...
        setCursor(SWT.CURSOR_WAIT);

        // Update the profile
        mUpdateProfilePage.updateProfile();

        // Create default global and dynamic spaces
        if (InitializationHelper.sShouldCreateDefaultGlobalSpace) {

            // The spaces are created before the launch step below, so the creation wizard gets the
            // new default global space.
            InitializationHelper.createDefaultWorkspace();
        }

        // The creation wizard opens modally from inside this finish, so the finish waits until it
        // closes.
        if (!getLaunchCreateChecked()) {

            // Launch the workspace creation wizard
            InitializationHelper.launchWorkspaceCerationWizard();
        }

        // Restore cursor
        setCursor(SWT.CURSOR_ARROW);

        // Always returns true, so the dialog closes even when no space was created.
        return true;
    }

    /**
     * Sets the cursor for the wizard
     * 
     * @param cursorStyle
     *            - One of SWT.CURSOR XX Values
     */
    private void setCursor(int cursorStyle) {

        // The cursor applies to the whole wizard shell, covering every page until the arrow is set
        // again.
        getShell().setCursor(getShell().getDisplay().getSystemCursor(cursorStyle));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean performCancel() {

        String title = InitializationPropertiesHelper.getProperty("exit.title");
        String message = InitializationPropertiesHelper.getProperty("exit.message");

        // Cancel proceeds only after the user confirms; declining keeps the wizard open.
        boolean dialogResult = MessageDialog.openConfirm(getShell(), title, message);

        if (dialogResult) {

            // User has confirmed to exit the wizard
            // Update the local account
            mUpdateProfilePage.updateLocalAccount();

            // The local account is updated before closing, even though the profile was not
            // finished.
            return super.performCancel();
        }
        else {

            // Refuse the cancel operation
            return false;
        }
    }

    /**
     * Returns the state of the 'Launch create checked'
     */
    public boolean getLaunchCreateChecked() {

        // Requires addPages to have run first; before that the page field is null.
        return mGettingOrientedPage.getLaunchChecked();
    }
}
