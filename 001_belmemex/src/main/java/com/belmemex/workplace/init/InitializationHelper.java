package com.belmemex.workplace.init;

import com.belmemex.database.Personal;
import com.belmemex.models.base.Folder;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.ui.dialog.WrappedWizardDialog;
import com.belmemex.workplace.util.InitializationPropertiesHelper;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Helper class for creating initial objects during a first time user's login This class manages the following:
 * <ul>
 * <li>Launch and handle the <b>Update profile wizard</b></li>
 * <li>Create the default global space and dynamic space</li>
 * <li>Create sample objects in dynamic space</li>
 * <li>Launch the <b>Create workspace wizard</b>
 * </ul>
 * 
 */
public class InitializationHelper {

    /**
     * The default global space for the account
     */
    private static IGlobalSpaceAdapter sDefaultGlobalSpace = null;

    /**
     * A flag determining whether the default global space should be created or not If a user join to on already exist global space, there is no
     * need to automatically create one This flag will determine this
     * 
     * This is a public flag to allow setting it by external classes.
     */
    public static boolean sShouldCreateDefaultGlobalSpace = true;

    /**
     * The default dynamic space for the account
     */
    private static IDynamicSpaceAdapter mDSAdapter = null;

    /**
     * Creates the default global space, a dynamic space in it and a sample folder with sample objects. This method is expected to run only on the
     * first login of the user to create the initial default objects for that user
     */
    public static void createDefaultWorkspace() {

        // Create default global space
        File standardModel = NewGlobalSpacePage.getStandardModel();
        // The name is the account's first name followed directly by the "name" property text;
        // "Ann" and "Space" give "AnnSpace".
        GlobalSpaceInfo globalSpaceInfo = NewGlobalSpacePage.getGlobalSpaceInfo(
            Personal.getAccount().getFirstName()
            + InitializationPropertiesHelper.getProperty("name", "SampleGlobalSpace"),
            InitializationPropertiesHelper.getProperty("description", "SampleGlobalSpace"), standardModel);

        // Set Default
        globalSpaceInfo.setIsDefault(true);

        // Add the default sample global space
        sDefaultGlobalSpace = SpacesService.getInstance().createGlobalSpace(globalSpaceInfo);

        // Create a sample dynamic space
        mDSAdapter = sDefaultGlobalSpace.createDynamicSpace(
            InitializationPropertiesHelper.getProperty("name", "SampleWorkspace"),
            InitializationPropertiesHelper.getProperty("description", "SampleWorkspace"));

        // Both statistics are recorded only after both spaces exist; if either creation call
        // throws, neither is recorded.
        WPStatisticService.getInstance().operate("Create ", "global space");
        WPStatisticService.getInstance().operate("Create ", "dynamic space");

        // Find the root folder
        Folder rootFolder = NewWorkspaceWizard.createRootFolder(mDSAdapter);
        if (rootFolder == null) {
            return;
        }

        // Create a sample folder
        Folder sampleFolder = NewWorkspaceWizard.createChildFolder(
            rootFolder,
            InitializationPropertiesHelper.getProperty("name", "SampleFolder"),
            mDSAdapter);

        // Create sample objects in the sample folder
        createSampleObjects(mDSAdapter, sampleFolder);
    }

    /**
     * 
     * @return The default dynamic space
     */
    public static IDynamicSpaceAdapter getDefaultWorkspace() {

        // This is null until createDefaultWorkspace has run, and then holds the dynamic space it
        // last created.
        return mDSAdapter;
    }

    /**
     * Creates all the needed sample objects and place them in the default folder
     */
    public static void createSampleObjects(IDynamicSpaceAdapter dynamicSpaceAdapter, Folder defaultFolder) {

        // Create sample note
        SampleObjectCreationHelper.cerateSampleNotes(dynamicSpaceAdapter, defaultFolder);

        // Create sample documents
        SampleObjectCreationHelper.cerateSampleDocuments(dynamicSpaceAdapter, defaultFolder);

        // Create sample discussion
        SampleObjectCreationHelper.cerateSampleDiscussions(dynamicSpaceAdapter, defaultFolder);

        // Create sample task
        SampleObjectCreationHelper.cerateSampleTasks(dynamicSpaceAdapter, defaultFolder);

        // Create sample links
        SampleObjectCreationHelper.createSampleLinks(dynamicSpaceAdapter, defaultFolder);
    }

    /**
     * Opens the workspace creation wizard for the default global space
     */
    public static void launchWorkspaceCerationWizard() {

        // The wizard receives sDefaultGlobalSpace, which stays null unless createDefaultWorkspace
        // has run in this process.
        new WrappedWizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
            new NewWorkspaceWizard(true, sDefaultGlobalSpace, false)).open();
    }

    /**
     * Sets up the user's account by opening the initial profile wizard
     * 
     * @param shouldCreateDefaultGlobalSpace
     *            True to create the initial global space, false otherwise
     * @return The return code of the wizard dialog
     */
    public static int setupUser(boolean shouldCreateDefaultGlobalSpace) {

        // If we have a splash screen active, close it now
        // (Else it may gain focus after showing a dialog)
        Platform.endSplash();

        // Assign the flag that will determine whether the default global space
        // should be created or not
        sShouldCreateDefaultGlobalSpace = shouldCreateDefaultGlobalSpace;

        // Open the wizard dialog to ask for the user's account
        InitializeProfileWizard initializeProfileWizard = new InitializeProfileWizard();
        // The public flag was set above before the wizard exists, because performFinish reads it
        // when the user finishes. This call needs an active workbench window on the UI thread,
        // since getActiveWorkbenchWindow returns null otherwise.
        WizardDialog initDialog = new WrappedWizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
            initializeProfileWizard);
        // Blocks until the wizard closes, returning Window.OK after finish or Window.CANCEL after
        // cancel.
        return initDialog.open();
    }
}
