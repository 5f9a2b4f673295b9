package com.belmemex.workplace.ui.preferences;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.dialog.RestartDialog;
import com.belmemex.workplace.ui.validators.IInputFieldValidator;
import com.belmemex.workplace.util.DialogPropertiesHelper;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Abstract preference page, support reading properties and listener. 
 * 
 *
 */
public abstract class AbstractPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * Selection listener which resets page valid status.
     */
    protected SelectionListener selectionResetListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            resetValid();
        }
    };

    /**
     * Modify listener which resets page valid status.
     */
    protected ModifyListener modifyResetListener = new ModifyListener() {
        @Override
        public void modifyText(ModifyEvent e) {
            resetValid();
        }
    };

    /**
     * Reads initial properties for the page.
     */
    protected abstract void readInitProperties();
    
    protected final String readPageproperty(String name) {
        return UIPropertiesHelper.getProperty(name);
    }

    protected final String readDialogProperty(String name, String defaultValue) {
        return DialogPropertiesHelper.getProperty(name, defaultValue);
    }
    
    /**
     * Creates group composite.
     * 
     * @param parent parent composite
     * @param columns columns number of the group
     * @param name name of the group
     * 
     * @return created group composite
     */
    protected Group createGroup(Composite parent, int columns, String name) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(name);
        GridLayout parameterLayout = new GridLayout();
        parameterLayout.numColumns = columns;
        group.setLayout(parameterLayout);
        group.setLayoutData(this.createGroupGridData());

        return group;
    }

    /**
     * Creates group layout data.
     * 
     * @return created group layout data
     */
    protected GridData createGroupGridData() {
        return new GridData(GridData.FILL_HORIZONTAL);
    }

    /**
     * Creates input field layout data.
     * 
     * @return created input field layout data
     */
    protected GridData createInputFieldGridData() {
        return new GridData(GridData.FILL_HORIZONTAL);
    }

    /**
     * Creates label with description.
     * 
     * @param composite parent composite
     * @param label label to set
     * 
     * @return created <code>Label</code>
     */
    protected Label createLabel(Composite composite, String label) {
        Label objectLabel = new Label(composite, SWT.NONE);
        objectLabel.setText(label);
        
        return objectLabel;
    }
    
    /**
     * Creates input field.
     * 
     * @param composite parent composite
     */
    protected Text createInputArea(Composite composite) {
        return createInputArea(composite, SWT.NONE);
    }
    
    /**
     * Creates input field.
     * 
     * @param composite parent composite
     */
    protected Text createInputArea(Composite composite, int style) {
        Text inputText = new Text(composite, style | SWT.SINGLE | SWT.BORDER);
        inputText.setLayoutData(createInputFieldGridData());

        return inputText;
    }
    
    /**
     * Creates button.
     * 
     * @param composite parent composite
     * @param style the style of button to construct
     * @param label button caption
     * 
     * @return created <code>Button</code>
     */
    protected Button createButton(Composite composite, int style, String label) {
        Button button = new Button(composite, style);
        button.setText(label);
        return button;
    }
    
    /**
     * Creates button.
     * 
     * @param composite parent composite
     * @param label button caption
     * 
     * @return created <code>Button</code>
     */
    protected Button createButton(Composite composite, String label) {
        return createButton(composite, SWT.NONE, label);
    }
    
    /**
     * Pops up dialog with ability to restart the application.
     * 
     * @param dialogTitle dialog title
     * @param message dialog message
     * @param showSlider flag passed to the restart dialog
     */
    protected void popupRestartDialog(String dialogTitle, String message, boolean showSlider) {
        RestartDialog dialog = new RestartDialog(getShell(), dialogTitle, message, showSlider);
        if (dialog.open() == Dialog.OK && showSlider) {
        }
    }

    protected void popupErrorDialog(String dialogTitle, String message) {
        MessageDialog.openError(getShell(), dialogTitle, message);
    }
    
    protected void popupCUDNoConnectionErrorDialog() {
        popupErrorDialog(readPageproperty("cud.error.title.noConnection"),
                readPageproperty("cud.error.message.noConnection"));
    }

    protected void popupCUDErrorDialog() {
        popupErrorDialog(readPageproperty("cud.error.title.common"),
                readPageproperty("cud.error.message.common"));
    }
    
    protected void resetValid() {
        if (!isValid()) {
            setValid(true);
        }
    }
    
    protected void setCursor(int cursorId) {
        getShell().setCursor(getShell().getDisplay().getSystemCursor(cursorId));
    }
    
    /**
     * Validates input field.
     * 
     * @param validator validator
     * @param titleKey key for dialog title
     * @param value input value
     * 
     * @return <code>true</code> if <code>value</code> is valid, otherwise <code>false</code>
     */
    protected boolean validateInput(IInputFieldValidator validator, String titleKey, String value) {
        String message;
        if ((message = validator.isValid(value)) != null) {
            String title = UIPropertiesHelper.getProperty(titleKey);
            MessageDialog.openWarning(getShell(), title, message);

            return false;
        }

        return true;
    }
    
    @Override
    protected void performDefaults() {
        resetValid();
    }
    
    @Override
    public boolean performOk() {
        performApply();
        if (!isValid()) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Resets input fields with initial data.
     */
    protected abstract void resetInput();
    
    protected ImageDescriptor getPreferencePageImageDescriptor() {
        String imageName = readPageproperty("preference.dataManipulation.image");
        if (imageName == null || imageName.length() == 0) {
            return null;
        }
        return ImageFactory.getImageDescriptor(imageName);
    }
    
    protected ImageDescriptor getPreferencePageImageDescriptor(String imageName) {
        if (imageName == null || imageName.length() == 0) {
            return getPreferencePageImageDescriptor();
        }
        return ImageFactory.getImageDescriptor(imageName);
    }
}
