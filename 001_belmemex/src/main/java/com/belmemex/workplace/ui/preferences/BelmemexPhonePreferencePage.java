/*
 * Builds the phone preference page by hand from SWT widgets rather than field editors. There is a
 * location text with a browse button, a connection group with address and port, three timeout
 * spinners and two checkboxes. Each widget is filled straight from the plugin preference store
 * while createContents runs. performApply writes every value back, but saves the port only when it
 * parses to a number from 1 to 65535. A verify listener on the port box blocks any typed or pasted
 * text that contains a non-digit.
 */
package com.belmemex.workplace.ui.preferences;

import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;

public class BelmemexPhonePreferencePage extends AbstractPreferencePage {
	
	/**
	 * Inclusive bounds checked in performApply; the port is saved only when its parsed value lies
	 * in this range.
	 */
	private static final int MIN_PROXY_PORT=1;

	private static final int MAX_PROXY_PORT=65535;

	private Text locationInput;

	private Text addressInput;


	private Text portInput;
	
	private Spinner pauseCpRunningSpinner;

	private Spinner pauseCmdSendingSpinner;

	private Spinner timeoutCpRespondingSpinner;
	
	private Button checkBalance;

	private Button automaticallyStartUpPhone;


	/**
	 * The same store is set on the page and kept here; widgets read their initial values from it,
	 * and performApply writes to it directly.
	 */
	private IPreferenceStore preferenceStore;

	public BelmemexPhonePreferencePage() {
		setDescription(readPageproperty("preference.belmemex.phone.description"));
		setImageDescriptor(getPreferencePageImageDescriptor(readPageproperty("preference.belmemex.phone.image")));
		preferenceStore=WorkplacePlugin.getDefault().getPreferenceStore();
		setPreferenceStore(preferenceStore);
	}

	@Override
	protected void readInitProperties() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	
	}


	@Override
	protected Control createContents(Composite parent) {

		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();

		container.setLayout(layout);
		createCPLocationArea(container);
		return container;
	}

	/**
	 * 
	 * Creates the CP Location area
	 * 
	 * @param composite
	 *            Parent composite
	 */
	private void createCPLocationArea(Composite composite) {
		composeLocationGroup(composite);
		composeConnectionGroup(composite);
		composeTimeOutGroup(composite);

		// The checkbox states come from boolean keys in the store and are written back unchanged
		// by performApply.
		checkBalance=new Button(composite, SWT.CHECK);
		checkBalance.setText(readPageproperty("preference.belmemex.phone.balance.label"));
		checkBalance.setSelection(preferenceStore.getBoolean("workplace.phone.check.balance"));
		
		automaticallyStartUpPhone=new Button(composite, SWT.CHECK);
		automaticallyStartUpPhone.setText(readPageproperty("preference.belmemex.phone.auto.startup.label"));
		automaticallyStartUpPhone.setSelection(preferenceStore.getBoolean("workplace.phone.check.startup"));
	}

	private void composeLocationGroup(Composite composite) {
		Group group = createGroup(
				composite,
				2,
				readPageproperty("preference.dataManipulation.group.label.location"));

		locationInput = createInputArea(group,
				SWT.NONE);

		// Any edit of the location, typed or set by the browse dialog, calls resetValid.
		locationInput.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				resetValid();
			}
		});

		addBrowseSelectionListener(
				createButton(
						group,
						readPageproperty("preference.dataManipulation.caption.browse")),
						locationInput);
		
		locationInput.setText(preferenceStore.getString("workplace.phone.location"));

	}

	private void composeConnectionGroup(Composite composite) {
		Group group=createGroup(composite, 2, readPageproperty("preference.belmemex.phone.connection.group"));
		
		createLabel(group, UIPropertiesHelper.getProperty("preference.proxy.address"));
		// Read-only, so the address shown is the stored one, and performApply writes that same
		// text back.
		addressInput=createInputArea(group, SWT.READ_ONLY);
		
		addressInput.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				
				
			}
		});
		
		addressInput.setText(preferenceStore.getString("workplace.phone.address"));
		
		createLabel(group, UIPropertiesHelper.getProperty("preference.proxy.port"));
		portInput=createInputArea(group,SWT.NONE);
		// The port is kept as a string in the store, and its text is loaded as is.
		portInput.setText(preferenceStore.getString("workplace.phone.port"));
		
		// Only digits may be typed into the port field
		portInput.addListener(SWT.Verify, new Listener() {
			
			public void handleEvent(Event e) {
				String string = e.text;
				String message=null;
				char[] chars = new char[string.length ()];
				string.getChars (0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					// One non-digit rejects the whole insertion, so pasting "80a" inserts nothing
					// and the port warning is shown.
					if (!('0' <= chars[i] && chars[i] <= '9')) {
						e.doit = false;
						message= UIPropertiesHelper.getProperty("preference.belmemex.phone.port.warning");
						setErrorMessage(message);
						return;
					}
					else{
						// Clears the error message by passing null; for a deletion the inserted
						// text is empty, the loop never runs, and any message shown stays.
						setErrorMessage(message);
					}
				}	
			}
		});
	
	}

	private void composeTimeOutGroup(Composite composite) {

		Group group=createGroup(composite, 2, readPageproperty("preference.belmemex.phone.timeout.group"));
		
		createLabel(group, readPageproperty("preference.belmemex.phone.timeout.running"));
		pauseCpRunningSpinner=createSpinner(group);		
		// Spinner.setSelection moves a stored value outside 3 to 100 into that range, so a stored
		// 0 shows as 3.
		pauseCpRunningSpinner.setSelection(preferenceStore.getInt("workplace.phone.start.pause"));
		
		createLabel(group, readPageproperty("preference.belmemex.phone.timeout.response"));
		timeoutCpRespondingSpinner=createSpinner(group);
		timeoutCpRespondingSpinner.setSelection(preferenceStore.getInt("workplace.phone.response.timeout"));
		
		createLabel(group, readPageproperty("preference.belmemex.phone.timeout.pause"));
		pauseCmdSendingSpinner=createSpinner(group);
		pauseCmdSendingSpinner.setSelection(preferenceStore.getInt("workplace.phone.pause.between.command"));
		

	}

	private void addBrowseSelectionListener(Button button,
			final Text outputText) {
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				String dir;
				// Opens in the folder currently typed into the location field.
				FileDialog dialog = new FileDialog(getShell(), SWT.SINGLE);
				dialog.setFilterPath(locationInput.getText());
				dir = dialog.open();

				// open returns null when the dialog is cancelled, which leaves the text unchanged.
				if (dir != null) {
					outputText.setText(dir);
				}

			}
		});

	}

	
	/**
	 * Every timeout spinner accepts whole numbers from 3 to 100 in steps of 1.
	 */
	private Spinner createSpinner(Composite composite){
		Spinner spinner=new Spinner(composite, SWT.BORDER);
		spinner.setMaximum(100);
		spinner.setIncrement(1);
		spinner.setMinimum(3);
		spinner.setDigits(0);
		
		return spinner;
	}
	@Override
	protected void resetInput() {
		// Only the location text is cleared; the other widgets keep their values.
		locationInput.setText("");
	}

	@Override
	protected void performApply() {
		
		// These seven values are written before the port check, so they are saved even when the
		// port is rejected.
		preferenceStore.setValue("workplace.phone.location", locationInput.getText());
		preferenceStore.setValue("workplace.phone.address", addressInput.getText());
		preferenceStore.setValue("workplace.phone.pause.between.command", pauseCmdSendingSpinner.getSelection());
		preferenceStore.setValue("workplace.phone.start.pause", pauseCpRunningSpinner.getSelection());
		preferenceStore.setValue("workplace.phone.response.timeout", timeoutCpRespondingSpinner.getSelection());
		preferenceStore.setValue("workplace.phone.check.balance", checkBalance.getSelection());
		preferenceStore.setValue("workplace.phone.check.startup", automaticallyStartUpPhone.getSelection());

		// Stays 0 when parsing fails, which falls below MIN_PROXY_PORT; an empty or non-numeric
		// port therefore ends with the port warning replacing the parse error.
		int value=0;
		try {
		 value=Integer.parseInt(portInput.getText());
		} catch (NumberFormatException e) {
			
			String message=UIPropertiesHelper.getProperty("preference.proxy.port.error");
			setErrorMessage(message);
		
		}
				
		// For example, "8080" is saved as its text, while "70000" parses but exceeds 65535, so the
		// store keeps its old port and the warning is shown.
		if((value>=MIN_PROXY_PORT)&&(value<=MAX_PROXY_PORT)){
			preferenceStore.setValue("workplace.phone.port", portInput.getText());	
			
		}else{
			String message=UIPropertiesHelper.getProperty("preference.belmemex.phone.port.warning");
			setErrorMessage(message);
		}
		
	}

	

}
