/*
 * Base for login dialogs: it holds the credentials, the validators, the local file database and
 * the chosen LoginAction, and supplies the shared steps that subclasses combine. These cover input
 * validation, Enter and Escape handling, preference writes for autologin and autostartup, local
 * database updates and the checks that decide whether this installation accepts a user. A subclass
 * sets the validators in initValidators and implements performAction. performClose records the
 * action that callers read back through getAction once the dialog has closed.
 */
package com.belmemex.workplace.ui.dialog.login;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.services.cud.userinfo.UserInfoAdapter;
import com.belmemex.workplace.login.ILoginProcessDialog;
import com.belmemex.workplace.login.LoginAction;
import com.belmemex.workplace.services.data.FileDBHelper;
import com.belmemex.workplace.services.data.WorkplaceDataHelper;
import com.belmemex.workplace.ui.dialog.AbstractDialog;
import com.belmemex.workplace.ui.preferences.PreferenceUtils;
import com.belmemex.workplace.ui.validators.IInputFieldValidator;
import com.belmemex.workplace.util.AutoStartupUtil;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

abstract public class LoginProcessDialog extends AbstractDialog implements ILoginProcessDialog {

	/**
	 * Static, so one profile is shared by every login dialog instance; subclasses read and replace
	 * it during sign-in.
	 */
	public static UserInfoAdapter userInfo;

	public static int MIN_USERNAME_LENGTH = 6;
	public static int MAX_USERNAME_LENGTH = 32;

	protected FileDBHelper dbHelper;

	protected String username;
	protected String password;
	/**
	 * Starts as Exit, so a dialog closed without performClose reports Exit.
	 */
	protected LoginAction loginAction = LoginAction.Exit;
	protected IInputFieldValidator usernameValidator;
	protected IInputFieldValidator passwordValidator;

	protected String lineSeparator = System.getProperty("line.separator");

	protected LoginProcessDialog(Shell parentShell, FileDBHelper dbHelper) {
		super(parentShell);
		this.dbHelper = dbHelper;
		propertiesPrefix = "LoginProcessDialog";
	}

	abstract protected void initValidators();

	abstract protected void performAction();

	protected void addKeyListener(Control... controls) {

		for (Control control : controls)
			control.addKeyListener(keyListener);
	}

	protected void setAutoLogin(boolean isAutoLogin) {
		IPreferenceStore preferenceStore = PreferenceUtils.getPreferenceStore();
		preferenceStore.setValue("account.management.autologin", isAutoLogin);
	}

	protected void setAutoStartup(boolean isAutoStartup) {

		IPreferenceStore preferenceStore = PreferenceUtils.getPreferenceStore();

		// On Windows, enabling startup when the preference is already on returns early and leaves
		// the existing startup entry alone. Every other call stores the preference and enables or
		// disables startup for the install folder.
		if (SystemHelper.isWin() && isAutoStartup && preferenceStore.getBoolean("account.management.autostartup") == isAutoStartup) {
			return;
		}

		preferenceStore.setValue("account.management.autostartup", isAutoStartup);

		File releaseFolder = new File(Platform.getInstallLocation().getURL().getPath());

		if (isAutoStartup) {
			AutoStartupUtil.setEnabled(releaseFolder.getAbsolutePath());
		} else {
			AutoStartupUtil.setDisabled(releaseFolder.getAbsolutePath());
		}
	}

	/**
	 * Each non-null validator message is followed by a line separator, and the last separator is
	 * then cut off. With messages A and B the result is A, separator, B; with none it is null.
	 */
	protected String validateInput() {

		StringBuffer errorMessage = new StringBuffer();
		String errorUsernameMsg = usernameValidator.isValid(username);
		String errorPasswordMsg = passwordValidator.isValid(password);

		buildValidationMessage(errorMessage, errorUsernameMsg);
		buildValidationMessage(errorMessage, errorPasswordMsg);

		if ( errorMessage.length() >= lineSeparator.length() )
			errorMessage.replace(errorMessage.length() - lineSeparator.length(), errorMessage.length(), "");

		return ( errorMessage.length() == 0 ? null : errorMessage.toString() );
	}

	protected void buildValidationMessage(StringBuffer errorMessage, String validationErrorMessage) {
		if ( validationErrorMessage != null ) {
			errorMessage.append(validationErrorMessage);
			errorMessage.append(lineSeparator);
		}
	}

	// === Common KeyListener ===
	protected KeyAdapter keyListener = new KeyAdapter() {

		public void keyPressed(KeyEvent event) {
			// Enter submits unless the key came from a Link, so Enter on a link is left to the
			// link itself; Escape closes with Exit.
			if (event.keyCode == SWT.CR) {
				if (!(event.widget instanceof Link))
					performAction();
			} else if (event.keyCode == SWT.ESC)
				performClose(LoginAction.Exit);
		}
	};;

	// === Separate CUD process results ===
	protected enum CUDProcessResult {
		ConnectionFailed, Successfull, Failed, RestartNeeded, IncorrectBelmemexName, NotSynchronisedBelmemexName
	}

	/**
	 * Resets the arrow cursor, since a wait cursor may still be showing, then stores the action
	 * that getAction reports and closes.
	 */
	protected void performClose(LoginAction action) {

		// Restore cursor to dialog
		setCursor(SWT.CURSOR_ARROW);

		loginAction = action;
		close();
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public LoginAction getAction() {
		return loginAction;
	}

	protected void updateDB() {
		// The username is stored and set as the user.belmemex.name system property in lower case,
		// while the password is stored exactly as typed.
		dbHelper.persist(FileDBHelper.FileDBField.Username, username.toLowerCase());
		System.setProperty("user.belmemex.name", username.toLowerCase());
		dbHelper.persist(FileDBHelper.FileDBField.Password, password);
	}

	private boolean isFirstLogin() {
		// The folder name is appended straight to the instance location's URL path, so that path
		// is expected to end with a separator; no data folder means a first login.
		File dataFolder = new File(Platform.getInstanceLocation().getURL().getPath() + "data");
		return !dataFolder.exists();
	}

	protected boolean canLogin(String username) {

		// A first login accepts any name; otherwise the database must exist and hold the name.
		if (isFirstLogin() || dbHelper.exists() && dbHelper.isStored(FileDBHelper.FileDBField.Username, username))
			return true;

		return false;
	}

	/**
	 * On OK, it switches the workplace data to the folder that UserNotFoundDialog leaves in its
	 * static field, reinitialises the file database from the last data path and returns true,
	 * which performCUDLogin turns into RestartNeeded. An IOException shows a warning and returns
	 * false, as does any other dialog result.
	 */
	protected boolean performUserNotFound() {

		UserNotFoundDialog userNotFoundDialog = new UserNotFoundDialog(getShell(), username);

		int result = userNotFoundDialog.open();

		if (result == IDialogConstants.OK_ID) {

			String pathToWorkplaceDataFolder = UserNotFoundDialog.workplaceDataLocation;

			try {

				WorkplaceDataHelper.changeWorkplaceDataLocation(pathToWorkplaceDataFolder);

				String dbPath = WorkplaceDataHelper.getLastWorkplaceDataPath();

				dbHelper.init(dbPath);

				return true;

			} catch (IOException e) {
				promptWarningDialog(readDialogProperty("error.title.iniFileMissing"), readDialogProperty("error.message.iniFileMissing"));
				return false;
			}
		}

		return false;
	}
}
