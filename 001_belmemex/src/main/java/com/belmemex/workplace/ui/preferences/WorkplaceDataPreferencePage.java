/*
 * Lets the user run one of three data actions (move, restore or backup) on a chosen directory, and
 * edit a bin size in MB kept in the plugin preference store. On apply, the selected action runs
 * first: the directory is validated, the presence status is saved and set offline, the matching
 * manipulator runs, and a dialog reports the result. After a successful restore or move the
 * workbench restarts; backup and every failure path restore the old status. The bin size is then
 * validated and saved only when it differs from the stored value. An edit in either text field
 * calls resetValid, and a failed validation marks the page invalid and ends apply.
 */
package com.belmemex.workplace.ui.preferences;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.workplace.services.data.BackupDataManipulator;
import com.belmemex.workplace.services.data.IDataManipulator;
import com.belmemex.workplace.services.data.MoveDataManipulator;
import com.belmemex.workplace.services.data.RestoreDataManipulator;
import com.belmemex.workplace.services.data.WorkplaceDataHelper;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.ChangeMyStatusAction;
import com.belmemex.workplace.ui.validators.BinSizeValidator;
import com.belmemex.workplace.ui.validators.IInputFieldValidator;
import com.belmemex.workplace.ui.validators.WorkplaceDataLocationValidator;
import com.belmemex.workplace.util.TextUtils;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class WorkplaceDataPreferencePage extends AbstractPreferencePage {

	private static Log log = LogService.getLog(WorkplaceDataPreferencePage.class);

	// maximum allowed length of the workplace data path
	private static int MAX_DATA_PATH_LENGTH = 225;

	/**
	 * Caption text shown as the page description; it is null until readInitProperties fills it.
	 */
	private String description;

	// group to choose a specific data manipulation action
	private String chooseActionGroupCaption;
	private String locationGroupCaption;
	private Group radioGroup;
	private Group manipulationGroup;

	// manipulation related controls and captions
	private Text manipulationInput;

	private String moveCaption;
	private Button moveRadioButton;
	private String restoreCaption;
	private Button restoreRadioButton;
	private String backupCaption;
	private Button backupRadioButton;
	private Button browseButton;
	private String browseCaption;

	private Text sizeText;

	private IInputFieldValidator workplaceDataLocationValidator;
	private IInputFieldValidator conflictBinSizeValidator;

	private IPreferenceStore preferenceStore;

	/**
	 * Constructor.
	 */
	public WorkplaceDataPreferencePage() {

		// This must run before setDescription and before the location validator is built, because
		// both read fields it fills; moved later, they would get null.
		readInitProperties();

		// set page related title, description etc
		setDescription(description);
		setImageDescriptor(getPreferencePageImageDescriptor());

		workplaceDataLocationValidator = new WorkplaceDataLocationValidator(
		        browseCaption);
		conflictBinSizeValidator = new BinSizeValidator(Messages
		        .getString("WorkplaceDataPreferencePage.bin.size.title")); //$NON-NLS-1$

		// set default store
		preferenceStore = WorkplacePlugin.getDefault().getPreferenceStore();
		// The same store is kept in preferenceStore, which performApply reads and casts to
		// IPersistentPreferenceStore when it saves the bin size.
		setPreferenceStore(preferenceStore);
	}

	/**
	 * Nothing to set up here; the constructor does all of it.
	 */
	public void init(final IWorkbench workbench) {
	}

	@Override
    protected void readInitProperties() {

		// Each caption is read once by key here and used later by the constructor and the create
		// methods.
		description = readPageproperty("preference.dataManipulation.description"); //$NON-NLS-1$

		chooseActionGroupCaption = readPageproperty("preference.dataManipulation.group.label.chooseAction"); //$NON-NLS-1$
		locationGroupCaption = readPageproperty("preference.dataManipulation.group.label.location"); //$NON-NLS-1$
		moveCaption = readPageproperty("preference.dataManipulation.label.move"); //$NON-NLS-1$
		restoreCaption = readPageproperty("preference.dataManipulation.label.restore"); //$NON-NLS-1$
		backupCaption = readPageproperty("preference.dataManipulation.label.backup"); //$NON-NLS-1$
		browseCaption = readPageproperty("preference.dataManipulation.caption.browse"); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(final Composite parent) {

		// A one-column GridLayout stacks the three areas vertically in the order they are created
		// below.
		final Composite contents = new Composite(parent, SWT.NONE);
		contents.setLayout(new GridLayout());

		createRadioButtonsArea(contents);
		createManipilationArea(contents);
		createConflictBinSizeArea(contents);

		return contents;
	}

	private void createRadioButtonsArea(final Composite parent) {

		// create group
		radioGroup = createGroup(parent, 1, chooseActionGroupCaption);

		// create radio buttons
		moveRadioButton = createButton(radioGroup, SWT.RADIO, moveCaption);
		moveRadioButton.addSelectionListener(selectionResetListener);
		// This second listener prefills the location with the last workplace data path only when
		// the field is empty, so a path the user already typed is kept.
		moveRadioButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// Fill Location path with previous location if location path is
				// empty
				String inputText = manipulationInput.getText();
				String lastPath = WorkplaceDataHelper.getLastWorkplaceDataPath();
				if (TextUtils.isEmpty(inputText)) {
					manipulationInput.setText(lastPath);
				}
			}
		});

		// Restore and backup get only the shared listener, so selecting them never prefills the
		// location field.
		restoreRadioButton = createButton(radioGroup, SWT.RADIO, restoreCaption);
		restoreRadioButton.addSelectionListener(selectionResetListener);

		backupRadioButton = createButton(radioGroup, SWT.RADIO, backupCaption);
		backupRadioButton.addSelectionListener(selectionResetListener);
	}

	private void createManipilationArea(final Composite parent) {

		// create group
		manipulationGroup = createGroup(parent, 2, locationGroupCaption);

		// location input
		manipulationInput = createInputArea(manipulationGroup, SWT.NONE);

		// Any change to the path calls resetValid, so a page marked invalid by an earlier failed
		// apply can be retried after editing.
		manipulationInput.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				resetValid();
			}
		});

		browseButton = createButton(manipulationGroup, browseCaption);

		// directory dialog, which fills the location input with the selected
		// directory
		hookBrowseSelectionListener(browseButton, manipulationInput);
	}

	private void createConflictBinSizeArea(Composite parent) {

		// Label
		createLabel(parent, Messages
		        .getString("WorkplaceDataPreferencePage.bin.size.message")); //$NON-NLS-1$

		// Create group
		Group group = createGroup(parent, 3, Messages
		        .getString("WorkplaceDataPreferencePage.bin.size.caption")); //$NON-NLS-1$

		// Bin size description
		createLabel(
		        group,
		        Messages
		                .getString("WorkplaceDataPreferencePage.bin.size.description")).setLayoutData(new GridData()); //$NON-NLS-1$

		// Size input
		sizeText = createInputArea(group, SWT.NONE);
		// A 50-pixel width hint keeps the number field narrow between its description label and
		// the MB label in the three-column group.
		GridData data = new GridData();
		data.widthHint = 50;
		sizeText.setLayoutData(data);

		// The field starts with the stored int as text, read from the plugin store that the
		// constructor also assigns to preferenceStore.
		sizeText.setText(Integer.toString(WorkplacePlugin.getDefault()
		        .getPreferenceStore().getInt("workplace.data.bin.size"))); //$NON-NLS-1$

		sizeText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				resetValid();
			}
		});

		// Size type
		createLabel(group, "MB"); //$NON-NLS-1$

		group.layout();

	}

	/**
	 * @param button
	 *            , which the browse dialog should be hooked to.
	 * @param outputText
	 *            , that should be filled at dialog close.
	 */
	private void hookBrowseSelectionListener(final Button button,
							final Text outputText) {

		// The dialog opens at the location field's current text; a null from open means it was
		// cancelled, so outputText keeps its value.
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// open selection dialog
				DirectoryDialog dialog = new DirectoryDialog(getShell(), 4);
				dialog.setFilterPath(manipulationInput.getText());
				String selectedLocation = dialog.open();
				if (selectedLocation != null) {
					outputText.setText(selectedLocation);
				}
			}
		});
	}

	/**
	 * Holds the presence status from before the switch to offline, so that the warning, backup and
	 * failure paths of performChoosenAction can put it back.
	 */
	private int oldAccountStatus;

	/**
	 * Performs the selected data manipulation on the given location and shows
	 * the result in according dialogs.
	 */
	private void performChoosenAction(String pathname) {

		// The manipulator stays null if no radio button is selected; performApply calls this
		// method only after hasSelectedAction returned true.
		IDataManipulator manipulator = null;
		String title = null;
		boolean needToRestart = false;

		// change identity status to offline
		PresenceService.getInstance();
		oldAccountStatus = PresenceService.getCurrentStatus();
		// The current status is captured before switching to status 0, because the backup branch
		// and the failure paths later restore it. Restore and move restart the workbench on success instead.
		new ChangeMyStatusAction(AccountStatus.STATUS_OFFLINE).run();

		// choose corresponding manipulator and dialog
		if (restoreRadioButton.getSelection()) {
			// The title is a key fragment passed to readDialogProperty for both the dialog title
			// and its message.
			title = "data.restore.restart";
			needToRestart = true;
			manipulator = new RestoreDataManipulator();
		} else if (moveRadioButton.getSelection()) {
			title = "data.move.restart";
			needToRestart = true;
			manipulator = new MoveDataManipulator();
		} else if (backupRadioButton.getSelection()) {
			title = "data.backup.successfull";
			needToRestart = false;
			manipulator = new BackupDataManipulator();
		}

		int pathLength = pathname.length();

		// The check comes after the switch to offline, so this branch restores the old status. For
		// example, 226 characters is rejected here without running the manipulator or changing
		// page validity, and 225 is accepted.
		if (pathLength > MAX_DATA_PATH_LENGTH) {
			String message = "You are trying to use the location path "
							+ pathLength
							+ " symbols long.\n"
							+ "Location path should be < "
							+ MAX_DATA_PATH_LENGTH
							+ " symbols";

			MessageDialog.openWarning(getShell(), "Invalid Location", message);
			new ChangeMyStatusAction(oldAccountStatus).run();
			return;
		}

		// perform manipulation
		boolean success = performDataManipulation(manipulator, pathname);
		// Page validity follows the result, so a failed manipulation leaves the page invalid until
		// an input edit calls resetValid.
		setValid(success);

		if (success) {

			String dialogTitle = readDialogProperty("title", title);
			String dialogMessage = readDialogProperty("message", title);

			// show dialog
			popupRestartDialog(dialogTitle, dialogMessage, needToRestart);

			// The dialog is shown before the restart. Restore and move prepare the command line
			// and restart instead of restoring the status, while backup restores the status at
			// once.
			if (manipulator instanceof RestoreDataManipulator
							|| manipulator instanceof MoveDataManipulator) {

				// set parameters to reload the current workplace data
				WorkplaceDataHelper.setupCommandLine();
				PlatformUI.getWorkbench().restart();

			} else {
				// change identity status back to old status
				new ChangeMyStatusAction(oldAccountStatus).run();
			}

		} else {

			// Every failed action uses the same generic title and message keys, whichever
			// manipulator ran.
			String dialogTitle = readDialogProperty("title",
							"data.manipulation.failed");
			String dialogMessage = readDialogProperty("message",
							"data.manipulation.failed");

			popupErrorDialog(dialogTitle, dialogMessage);
			new ChangeMyStatusAction(oldAccountStatus).run();
		}
	}

	/**
	 * Performs the data manipulation operation.
	 * 
	 * @param manipulator
	 * @param pathname
	 * 
	 */
	private boolean performDataManipulation(IDataManipulator manipulator,
					String pathname) {

		boolean success = false;

		// Only RuntimeException is caught; it is logged and turned into false, so the caller shows
		// the error dialog and restores the status.
		try {
			success = manipulator.manipulate(new File(pathname));
		} catch (RuntimeException e) {
			log.error("Failed to perform a data manipulation.", e);
			success = false;
		}

		return success;
	}

	/**
	 * Checks restore, move and backup in that order and returns the first selected button, or null
	 * when none is selected.
	 */
	private Button getSelectedButton() {

		if (restoreRadioButton.getSelection()) {
			return restoreRadioButton;
		} else if (moveRadioButton.getSelection()) {
			return moveRadioButton;
		} else if (backupRadioButton.getSelection()) {
			return backupRadioButton;
		}
		return null;
	}

	private boolean hasSelectedAction() {
		return getSelectedButton() != null;
	}

	@Override
    protected void resetInput() {
		manipulationInput.setText("");
		// Clears the path and deselects the chosen radio button; performApply calls this only
		// after an action was selected.
		getSelectedButton().setSelection(false);
	}

	@Override
    protected void performApply() {
		// Apply has two independent parts: with no action selected, the data action is skipped and
		// only the bin size is handled.
		if (hasSelectedAction()) {

			String inputText = manipulationInput.getText();

			if (validateInput(workplaceDataLocationValidator,
			        "validation.dialogTitle.invalidDirectory", //$NON-NLS-1$
			        inputText)) {

				// The wait cursor is shown while the chosen action runs; the input is cleared
				// afterwards whether or not it succeeded.
				setCursor(SWT.CURSOR_WAIT);

				performChoosenAction(inputText);
				resetInput();

				setCursor(SWT.CURSOR_ARROW);
			} else {
				// An invalid location marks the page invalid and returns before the bin size is
				// checked or saved.
				setValid(false);
				return;
			}
		}

		// An empty size field skips the bin-size step, so nothing is written to the store.
		if (sizeText.getText() != null && sizeText.getText().length() > 0) {
			String binSize = sizeText.getText();

			if (validateInput(conflictBinSizeValidator,
					"validation.dialogTitle.invalidBinSize", binSize)) { //$NON-NLS-1$

				// parseInt relies on the validator having accepted the text. If the stored value
				// is 100, typing 100 writes nothing, while 200 sets the value and saves the store.
				if (Integer.parseInt(binSize) != preferenceStore
				        .getInt("workplace.data.bin.size")) { //$NON-NLS-1$

					// If bin size value has been changed set new value
					preferenceStore.setValue("workplace.data.bin.size", //$NON-NLS-1$
					        Integer.parseInt(binSize));

					// The save needs the persistent store interface; if it throws IOException, the
					// new value stays set in the in-memory store.
					try {
						((IPersistentPreferenceStore) preferenceStore).save();
					} catch (IOException e) {
						// We do nothing here
					}

				}

			} else {
				setValid(false);
				return;
			}
		}

	}
}
