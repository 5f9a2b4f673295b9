/*
 * Asks for the location of a phone program. The dialog has a path field, a browse button that
 * opens a file dialog, and a "remember" checkbox. Every change to the field, typed or set by
 * browsing, runs validate, which updates the stored path, the banner, the checkbox and OK
 * together. After closing, callers read getBelmemexPhoneLocation and needSaveLocation. All visible
 * text comes from a static resource bundle through the key constants. main is a manual launcher.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.objectmanager.TaskUtils;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;

import java.util.Date;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the location of the phone program. OK is allowed only while the entered path contains
 * "BelmemexPhone.".
 */
public class PhoneLocationDialog extends TitleAreaDialog {
    /**
     * Keys looked up in the WorkplaceStringResource bundle.
     */
    private static final String DIALOG_HEADER = "belmemex.phone.dialog.header";
    private static final String DIALOG_CHECKBOX = "belmemex.phone.dialog.checkbox";
    private static final String DIALOG_WARNING = "belmemex.phone.dialog.warning";
    private static final String DIALOG_LABEL = "belmemex.phone.dialog.label";
    private static final String DIALOG_TITLE = "belmemex.phone.dialog.title";

    /**
     * Loaded once when the class initialises. ResourceBundle.getBundle throws
     * MissingResourceException if the bundle cannot be found, so class loading fails in that case.
     */
    private static IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter(
            ResourceBundle.getBundle("com.belmemex.workplace.ui.WorkplaceStringResource"));

    private Group locationGroup;
    private Text locationInput;
    private Button browseButton;
    /**
     * Holds the field text only while it passes validation, and "" otherwise.
     */
    private String path = "";
    /**
     * Changed only by clicks on the checkbox.
     */
    private boolean needStore = false;
    private Button storeLocation;

    public PhoneLocationDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle(propertyGetter.getBundleProperty(DIALOG_TITLE));

        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
        // The group has two columns: the path field, then the browse button.
        locationGroup = createGroup(composite, 2, propertyGetter.getBundleProperty(DIALOG_LABEL));
        locationInput = createInputArea(locationGroup, SWT.NONE);
        locationInput.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                // setText also fires modify events, so a path chosen through browsing is validated
                // the same way as typed input.
                validate();
            }
        });
        // The browse button reuses the group's label text.
        browseButton = createButton(locationGroup, propertyGetter.getBundleProperty(DIALOG_LABEL));
        addBrowseSelectionListener(browseButton, locationInput);

        storeLocation = new Button(composite, SWT.CHECK);
        storeLocation.setText(propertyGetter.getBundleProperty(DIALOG_CHECKBOX));
        // Stays disabled until the path is valid.
        storeLocation.setEnabled(false);
        storeLocation.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Only clicks update this flag. If the path later becomes invalid, the checkbox is
                // disabled but its ticked state and needStore remain as they were.
                needStore = storeLocation.getSelection();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });
        return composite;
    }

    public String getBelmemexPhoneLocation() {
        return path;
    }

    public boolean needSaveLocation() {
        return needStore;
    }

    /**
     * The parameter named composite is the browse button. The chosen file is written into
     * outputText.
     */
    private void addBrowseSelectionListener(Button composite, final Text outputText) {
        composite.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog fileDialog = new FileDialog(getShell(), SWT.SINGLE);
                // Starts the file dialog at whatever the field currently holds.
                fileDialog.setFilterPath(locationInput.getText());
                // This local variable shadows the field. The field itself is updated by validate,
                // through the modify event that setText triggers.
                final String path = fileDialog.open();
                if (path != null) {
                    outputText.setText(path);
                }
            }
        });
    }

    private void validate() {
        // A case-sensitive substring test anywhere in the text, including folder names. A path
        // with the marker only in a directory name therefore passes too.
        if (locationInput.getText().indexOf("BelmemexPhone.") != -1) {
            path = locationInput.getText();
            this.setMessage("");
            storeLocation.setEnabled(true);
            // The OK button exists by this point because validation only runs on edits made after
            // the dialog has opened.
            getButton(Dialog.OK).setEnabled(true);
        } else {
            path = "";
            this.setMessage(propertyGetter.getBundleProperty(DIALOG_WARNING), IMessageProvider.ERROR);
            storeLocation.setEnabled(false);
            getButton(Dialog.OK).setEnabled(false);
        }
    }

    /**
     * These private helpers create plain buttons. Dialog's four-argument createButton, used in
     * createButtonsForButtonBar, creates button-bar entries instead.
     */
    private Button createButton(Composite parent, int style, String text) {
        Button button = new Button(parent, style);
        button.setText(text);
        return button;
    }

    private Button createButton(Composite parent, String text) {
        return createButton(parent, SWT.NONE, text);
    }

    private Text createInputArea(Composite parent, int style) {
        Text text = new Text(parent, style | SWT.SINGLE | SWT.BORDER);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return text;
    }

    private Group createGroup(Composite parent, int columns, String label) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(label);
        GridLayout layout = new GridLayout();
        layout.numColumns = columns;
        group.setLayout(layout);
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return group;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(propertyGetter.getBundleProperty(DIALOG_HEADER));
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        // OK starts disabled and is enabled only by a valid path.
        getButton(Dialog.OK).setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * A manual launcher. It prints the hour and minute after converting the current time from
     * local to GMT and back, then opens the dialog, blocking, on the default display.
     */
    public static void main(String[] args) {
        Date currentTime = new Date();
        Date gmtTime = TaskUtils.convertDateFromLocalToGMT(currentTime);
        System.out.println(gmtTime.getHours() + ":" + gmtTime.getMinutes());

        currentTime = TaskUtils.convertDateFromGMTToLocal(gmtTime);
        System.out.println(currentTime.getHours() + ":" + currentTime.getMinutes());

        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        PhoneLocationDialog wc = new PhoneLocationDialog(shell);
        wc.setBlockOnOpen(true);
        wc.open();
    }

}
