package com.belmemex.workplace.ui.dialog.login;

import com.belmemex.workplace.ui.dialog.AbstractDialog;
import com.belmemex.workplace.ui.validators.IInputFieldValidator;
import com.belmemex.workplace.ui.validators.WorkplaceDataLocationValidator;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user enter the workplace data location.
 */

@SuppressWarnings("nls")
public class UserNotFoundDialog extends AbstractDialog {

    /**
     * Shared by all instances and read after the dialog closes. It holds the validated location
     * after OK, and null after cancel.
     */
    protected static String workplaceDataLocation = null;

    private StyledText inputText;

    // Stores the data location caption
    private String dataLocationCaption;

    // Stores the {@link IInputFieldValidator} used only for data location
    private IInputFieldValidator dataLocationValidator;

    private static final int WIDTH = 325;

    public UserNotFoundDialog(Shell shell,
			final String newDatabaseLocationPartialResult) {
		super(shell);
		// The prefix is assigned before readDialogProperty is first called in this constructor.
		propertiesPrefix = "UserNotFoundDialog";
        dataLocationCaption = readDialogProperty("label.workplaceDataLocation");
		// The validator receives the caption for its messages and the partial result given by the
		// caller.
		this.dataLocationValidator = new WorkplaceDataLocationValidator(
				dataLocationCaption, newDatabaseLocationPartialResult);
	}

    /**
	 * @see com.belmemex.workplace.ui.dialog.AbstractDialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // Set the title of the dialog from the dialog properties
        newShell.setText(readDialogProperty("title"));
    }

    /**
     * Creates the inner part of the dialog.
     * 
     * @param parent
     *            Composite
     * @return Control
     */
    @Override
    protected Control createDialogArea(Composite parent) {

        Composite area = (Composite) super.createDialogArea(parent);

        // create our layout and apply it
        GridLayout layout = new GridLayout();
        layout.marginHeight = 20;
        layout.marginWidth = 20;
        layout.verticalSpacing = 10;
        area.setLayout(layout);

        // Apply Grid Layout Data to the composite
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        area.setLayoutData(data);
        
		createRadioButtonsArea(area);
		createManipulationArea(area);

        return area;
    }

    private void createRadioButtonsArea(final Composite parent) {
		Label labelInfo = new Label(parent, SWT.BEGINNING | SWT.WRAP);
		labelInfo.setText(readDialogProperty("label.info"));
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.widthHint = WIDTH;
		labelInfo.setLayoutData(data);

		Group manuallyGroup = new Group(parent, SWT.NONE);
		// set the text of the group
		manuallyGroup.setText(readDialogProperty("label.radio.group"));
		// create the layout for the inside of the group and attach it
		GridLayout layoutManually = new GridLayout();
		// set the number of columns in the grid
		layoutManually.numColumns = 1;
		// apply the layout to the group
		manuallyGroup.setLayout(layoutManually);
		// apply GridData to the group
		data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.widthHint = WIDTH;
		manuallyGroup.setLayoutData(data);

		Button button = new Button(manuallyGroup, SWT.RADIO);
		button.setText(readDialogProperty("button.manually"));
		button.setSelection(true);
		// This layout data goes to the description label below, not to the radio button, which
		// keeps default layout data.
		data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.widthHint = WIDTH;

		Label label = new Label(manuallyGroup, SWT.WRAP);
		String manuallyText = readDialogProperty("label.manually");
		label.setLayoutData(data);
		label.setText(manuallyText);

		button = new Button(manuallyGroup, SWT.RADIO);
		button.setText(readDialogProperty("button.freshInstall"));
		data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.widthHint = WIDTH;

		label = new Label(manuallyGroup, SWT.WRAP);
		String freshInstallText = readDialogProperty("label.freshInstall");
		label.setLayoutData(data);
		label.setText(freshInstallText);

		// The group height is fixed to its preferred size. This must come after the last child is
		// added, or later children would not fit.
		GridData manuallyGroupData = (GridData) manuallyGroup.getLayoutData();
		manuallyGroupData.heightHint = manuallyGroup.computeSize(SWT.DEFAULT,
				SWT.DEFAULT).y;
	}
    
	private void createManipulationArea(final Composite parent) {
		Group buttonGroup = new Group(parent, SWT.NONE);
		// set the text of the group
		buttonGroup.setText(readDialogProperty("label.location.group"));
		// create the layout for the inside of the group and attach it
		GridLayout layout = new GridLayout();
		// set the number of columns in the grid
		layout.numColumns = 2;
		// apply the layout to the group
		buttonGroup.setLayout(layout);
		// apply GridData to the group
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.widthHint = WIDTH;
		buttonGroup.setLayoutData(data);

		inputText = new StyledText(buttonGroup, SWT.BORDER);
		data = new GridData();
		data.grabExcessHorizontalSpace = true;
		inputText.setLayoutData(data);

		Button browseButton = new Button(buttonGroup, SWT.NONE);
		// The button caption comes from the SendEmailDialog properties rather than this dialog's
		// own prefix.
		String browseText = DialogPropertiesHelper.getProperty("browseLabel",
				"SendEmailDialog");
		browseButton.setText(browseText);
		browseButton.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT));
		// the text field takes the width left beside the browse button
		data.widthHint = WIDTH - browseButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;

		hookBrowseSelectionListener(browseButton, inputText);
	}
	
    /**
     * Validates the user input. Null is returned when everything is correct.
     * 
     * @return the validation message, or <code>null</code> if the input is valid
     */
    private String validateInput() {
        return this.dataLocationValidator.isValid(this.inputText.getText());
    }

    /**
     * @see com.belmemex.workplace.ui.dialog.AbstractDialog#cancelPressed()
     */
    @Override
    protected void cancelPressed() {
        // Cleared so that a location from an earlier OK is not read after a cancel.
        UserNotFoundDialog.workplaceDataLocation = null;
        super.cancelPressed();
    }

    /**
     * @see com.belmemex.workplace.ui.dialog.AbstractDialog#okPressed()
     */
    @Override
    protected void okPressed() {
        // On an invalid location the dialog stays open and the shared field is left unchanged.
        String validationMsg = this.validateInput();
        if (validationMsg != null) {
            this.promptWarningDialog("invalid.workplaceDataLocation",
                    validationMsg);
        } else {
            // Only text that passed validation is stored, and only then does the dialog close.
            UserNotFoundDialog.workplaceDataLocation = this.inputText.getText();
            super.okPressed();
        }
    }

}
