/*
 * Lets the user edit proxy connection settings and writes them to the plugin's preference store.
 * createDialogArea fills the form from the "connection.proxy." keys and uses the stored enabled
 * flag to set each field's enabled state. The shared modify listener and the checkbox listener
 * both pass the address and port through isValidData to decide whether OK is enabled. OK runs
 * performSaveProxySettings, which writes the values, saves a persistent store, calls
 * ProxySettings.initProxy and closes the dialog.
 */
package com.belmemex.workplace.ui.dialog.login;

import com.belmemex.workplace.ProxySettings;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.dialog.AbstractDialog;
import com.belmemex.workplace.util.UIPropertiesHelper;

import java.io.IOException;

import org.eclipse.jface.dialogs.IDialogConstants;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ProxySettingsDialog extends AbstractDialog {

	 /**
	  * Scratch holder reused for each value read from the store while the fields are filled; it is
	  * only read right after each assignment.
	  */
	 private String readSetting;

	private Composite area;

	private GridLayout gridLayout;

	private Button enableproxyChkBtn;

	private Label addressLbl;

	private Label portLbl;

	private Label usernameLbl;

	private Label passwordLbl;

	private Text addressTxt;

	private Text portTxt;

	private Text usernameTxt;

	private Text passwordTxt;

	 private IPreferenceStore store;

	public static final int LABEL_HEIGHT = 20;

	public static final int LABEL_WIDTH = 75;

	public static final int TEXT_HEIGHT = 20;

	public static final int TEXT_WIDTH = 170;

	/**
	 * Attached only to the address and port fields, so OK follows their validity and the username
	 * and password never affect it.
	 */
	ModifyListener modlistener = new ModifyListener() {

		public void modifyText(ModifyEvent event) {

			String port = portTxt.getText();
			String address = addressTxt.getText();

			boolean isValidInputData = isValidData(address, port);
			isOk_Enabled(isValidInputData);
		}

	};

	/**
	 * propertiesPrefix is set before any readDialogProperty call, such as the title lookup in
	 * configureShell.
	 */
	protected ProxySettingsDialog(Shell shell) {
		super(shell);
		propertiesPrefix = "ProxySettingsDialog";
		store = WorkplacePlugin.getDefault().getPreferenceStore();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		String title = readDialogProperty("title");
		shell.setText(title);
	}

	@Override
	protected void cancelPressed() {
		close();
	}

	@Override
	protected void okPressed() {
		performSaveProxySettings();
	}

	/**
	 * getButton returns null before the button bar is created, so this may only run from listeners
	 * fired after the dialog is built.
	 */
	protected void isOk_Enabled(boolean enabled) {
		getButton(IDialogConstants.OK_ID).setEnabled(enabled);
	}

	@Override
	protected Control createDialogArea(final Composite composite) {

		area = (Composite) super.createDialogArea(composite);

		gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 5;
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 10;
		gridLayout.marginTop = 10;
		area.setLayout(gridLayout);

		// These two layout objects are shared by all four labels and all four fields, giving each
		// row a 75-pixel label and a 170-pixel field that grabs extra width.
		GridData labelGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		labelGridData.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
		labelGridData.widthHint = LABEL_WIDTH;
		GridData textGridData = new GridData(SWT.END, SWT.CENTER, true, false);
		textGridData.widthHint = TEXT_WIDTH;

		GridData checkGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		checkGridData.widthHint = 275;
		checkGridData.heightHint = LABEL_HEIGHT;

		enableproxyChkBtn = new Button(area, SWT.CHECK);
		// A missing key reads as false, so a fresh store opens with the checkbox cleared and every
		// label and field disabled.
		boolean proxyEnabled = store.getBoolean("connection.proxy.enabled");
		enableproxyChkBtn.setSelection(proxyEnabled);
		enableproxyChkBtn.setLayoutData(checkGridData);

		String message = UIPropertiesHelper.getProperty("preference.proxy.enable");
		enableproxyChkBtn.setText(message);

		enableproxyChkBtn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				setUseProxy(enableproxyChkBtn.getSelection());
				// Checking the box revalidates the current address and port, and unchecking always
				// enables OK, since nothing is checked when no proxy is used.
				if (enableproxyChkBtn.getSelection()) {

					String port = portTxt.getText();
					String address = addressTxt.getText();

					boolean isValidInputData = isValidData(address, port);
					isOk_Enabled(isValidInputData);

				} else {
					isOk_Enabled(true);
				}

			}

		});

		addressLbl = new Label(area, SWT.NONE);
		addressLbl.setAlignment(SWT.LEFT);
		String proxyAddress = UIPropertiesHelper.getProperty("preference.proxy.address");
		addressLbl.setText(proxyAddress);
		addressLbl.setLayoutData(labelGridData);
		addressLbl.setEnabled(proxyEnabled);

		addressTxt = new Text(area, SWT.BORDER);
		addressTxt.setLayoutData(textGridData);
		readSetting = store.getString("connection.proxy.address");
		addressTxt.insert(readSetting);
		addressTxt.setEnabled(proxyEnabled);
		// The listener is added after insert so the initial fill does not fire it while the OK
		// button does not yet exist.
		addressTxt.addModifyListener(modlistener);

		portLbl = new Label(area, SWT.NONE);
		portLbl.setAlignment(SWT.LEFT);
		portLbl.setLayoutData(labelGridData);
		String proxyPort = UIPropertiesHelper.getProperty("preference.proxy.port");
		portLbl.setText(proxyPort);
		portLbl.setEnabled(proxyEnabled);

		portTxt = new Text(area, SWT.BORDER);
		portTxt.setLayoutData(textGridData);
		readSetting = store.getString("connection.proxy.port");
		portTxt.insert(readSetting);
		portTxt.setEnabled(proxyEnabled);
		portTxt.addModifyListener(modlistener);

		usernameLbl = new Label(area, SWT.NONE);
		usernameLbl.setAlignment(SWT.LEFT);
		usernameLbl.setLayoutData(labelGridData);
		String proxyUsername = UIPropertiesHelper.getProperty("preference.proxy.username");
		usernameLbl.setText(proxyUsername);
		usernameLbl.setEnabled(proxyEnabled);

		usernameTxt = new Text(area, SWT.BORDER);
		usernameTxt.setLayoutData(textGridData);
		readSetting = store.getString("connection.proxy.username");
		usernameTxt.insert(readSetting);
		usernameTxt.setEnabled(proxyEnabled);

		passwordLbl = new Label(area, SWT.NONE);
		passwordLbl.setAlignment(SWT.LEFT);
		passwordLbl.setLayoutData(labelGridData);
		String proxyPassword = UIPropertiesHelper.getProperty("preference.proxy.password");
		passwordLbl.setText(proxyPassword);
		passwordLbl.setEnabled(proxyEnabled);

		passwordTxt = new Text(area, SWT.PASSWORD | SWT.BORDER);
		passwordTxt.setLayoutData(textGridData);
		readSetting = store.getString("connection.proxy.pass");
		passwordTxt.insert(readSetting);
		passwordTxt.setEnabled(proxyEnabled);

		return area;
	}
	
 /**
  * Returns true only when both values are non-empty and the port decodes to 1..65535. The
  * five-character cap rejects "123456" before decoding, while "99999" passes the cap and fails the
  * range check. Integer.decode also takes radix prefixes, so "0x50" decodes to 80 and is accepted.
  */
 private boolean isValidData(String address, String port) {
	
		if (port == null || port.equals("")) {
			return false;
		} else if (port.length() > 5) {
			return false;
		}

		if (address == null || address.equals("")) {
			return false;
		}

		// port must decode to a number in the range 1..65535
		try {
			int localProxyPort = Integer.decode(port);
			if (localProxyPort > 65535 || localProxyPort < 1) {
				return false;
			}

		}

		catch (NumberFormatException e) {
			return false;

		}

		return true;
	} 

	/**
	 * The checkbox itself is left enabled so the proxy can be turned back on.
	 */
	private void setUseProxy(boolean useProxy) {
		addressLbl.setEnabled(useProxy);
		portLbl.setEnabled(useProxy);
		usernameLbl.setEnabled(useProxy);
		passwordLbl.setEnabled(useProxy);
		addressTxt.setEnabled(useProxy);
		portTxt.setEnabled(useProxy);
		usernameTxt.setEnabled(useProxy);
		passwordTxt.setEnabled(useProxy);
	}

	/**
	 * Only when the flag is true are the four text values written and the store saved, so
	 * unchecking leaves the earlier address, port, username and password in the store. An
	 * IOException from save is shown in an error box, and the method still goes on to initProxy
	 * and close.
	 */
	private void performSaveProxySettings() {
		Boolean enabled = enableproxyChkBtn.getSelection();
		store.setValue("connection.proxy.enabled", enabled);

		if (enabled) {
			String address = addressTxt.getText();
			String port = portTxt.getText();
			String username = usernameTxt.getText();
			String password = passwordTxt.getText();

			store.setValue("connection.proxy.address", address);
			store.setValue("connection.proxy.port", port);
			store.setValue("connection.proxy.username", username);
			store.setValue("connection.proxy.pass", password);

			if (store != null) {
				// needsSaving skips the write when nothing changed, and only a persistent store
				// can save.
				if (store.needsSaving() && (store instanceof IPersistentPreferenceStore)) {
					try {
						((IPersistentPreferenceStore) store).save();
					} catch (IOException e) {
						MessageDialog.openError(getShell(), readDialogProperty("title"),
								e.getLocalizedMessage());
					}
				}
			}
		}
		// Runs whether or not the proxy is enabled, so the store contents are applied on every OK.
		ProxySettings.initProxy(store, false, false);
		
		close();

	}

}
