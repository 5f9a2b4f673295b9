/*
 * Builds a single-pane sign-in window and runs the whole sign-in from it. The window has username
 * and password fields, links to registration, password recovery and proxy settings, and checkboxes
 * for automatic login and launch at startup. Submitting copies the fields into the inherited
 * username and password, validates them and authorizes against the CUD service. The outcome
 * decides what happens next: close with a CUD login, offer to rename the account, fall back to a
 * check against the local file database, or close for a restart. The shared static userInfo is
 * filled or refreshed before the local database is updated.
 */
package com.belmemex.workplace.ui.dialog.login;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.exceptions.CUDIncorrectBelmemexNameException;
import com.belmemex.services.cud.exceptions.CUDInvalidCfmCodeException;
import com.belmemex.services.cud.exceptions.CUDLoginFailedException;
import com.belmemex.services.cud.exceptions.CUDNoConnectionException;
import com.belmemex.services.cud.userinfo.UserInfoAdapter;
import com.belmemex.workplace.login.ConfirmRegistrationStatus;
import com.belmemex.workplace.login.LoginAction;
import com.belmemex.workplace.services.data.FileDBHelper;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.preferences.PreferenceUtils;
import com.belmemex.workplace.ui.validators.EmptyInputFieldValidator;
import com.belmemex.workplace.ui.validators.LengthRangeInputValidator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import java.text.MessageFormat;

public class LoginDialog extends LoginProcessDialog {

	private Button signInButton;
	private Link registerLink;

	private Canvas logo;

	private Text passTxt;
	private Label passLbl;
	private Label userLbl;
	private Text userTxt;
	private Link rememberPass;
	private Link proxylink;

	private Button remPassCheckButton;
	private Button launchCheckButton;

	private Composite area;
	private Composite dialogArea;
	private GridData gridData;
	/**
	 * Holds the background image first and then the logo image; only the most recent one is kept.
	 */
	private Image image;

	public LoginDialog(Shell parentShell, FileDBHelper dbHelper) {
		super(parentShell, dbHelper);
		// Replaces the base class prefix before initValidators runs, so the property reads in
		// initValidators happen with this dialog's prefix in place.
		propertiesPrefix = "LoginDialog";
		initValidators();
	}

	/**
	 * Returns an empty composite sized zero by zero, so no button bar takes space; the sign-in
	 * button is placed inside the form area by createButton instead.
	 */
	@Override
	protected Control createButtonBar(Composite parent) {

		// Do nothing leave button bar with 0 height
		Composite composite = new Composite(parent, SWT.NONE);

		// Overwrite the height for the button
		GridData localGD = new GridData();
		localGD.heightHint = 0;
		localGD.widthHint = 0;

		composite.setLayoutData(localGD);
		return composite;
	}
	/**
	 * No standard OK or Cancel buttons are made, so submitting goes only through the sign-in
	 * button or the Enter key.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// don't add any buttons
	}

	@Override
	protected void initValidators() {

		String userLabel = readDialogProperty("label.user");
		String passLabel = readDialogProperty("label.pass");

		// The username must pass a length check between MIN_USERNAME_LENGTH and
		// MAX_USERNAME_LENGTH (6 and 32 in the base class), while the password only has to be
		// non-empty. Each validator gets the same label text that the form shows.
		usernameValidator = new LengthRangeInputValidator(userLabel, true, MIN_USERNAME_LENGTH, MAX_USERNAME_LENGTH);
		passwordValidator = new EmptyInputFieldValidator(passLabel);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(readDialogProperty("title"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		dialogArea = (Composite) super.createDialogArea(parent);

		// All margins and spacings are zero so the background image and the logo sit flush; the
		// inner composites add their own spacing.
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;

		dialogArea.setLayout(layout);

		image = ImageFactory.getImage(readDialogProperty("image"));

		// INHERIT_DEFAULT lets child controls draw over this background image instead of their own
		// background.
		dialogArea.setBackgroundImage(image);
		dialogArea.setBackgroundMode(SWT.INHERIT_DEFAULT);

		image = ImageFactory.getImage(readDialogProperty("logo"));

		logo = new Canvas(dialogArea, 1);
		logo.setBackgroundImage(image);
		logo.setBackgroundMode(SWT.INHERIT_DEFAULT);

		// The logo canvas is sized to the logo image's own width and height.
		GridData data = new GridData(image.getBounds().width, image.getBounds().height);
		data.horizontalAlignment = SWT.CENTER;

		logo.setLayoutData(data);

		int MARGIN_WIDTH = 20;

		// This holder adds 20-pixel side margins and a 15-pixel bottom margin around the form and
		// keeps it centred horizontally.
		Composite areaHolder = new Composite(dialogArea, SWT.NONE);

		GridLayout areaHolderLayout = new GridLayout();
		areaHolderLayout.marginLeft = MARGIN_WIDTH;
		areaHolderLayout.marginRight = MARGIN_WIDTH;
		areaHolderLayout.marginBottom = 15;
		areaHolderLayout.verticalSpacing = 0;

		areaHolder.setLayout(areaHolderLayout);
		areaHolder.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, true, true));

		area = new Composite(areaHolder, SWT.NONE);

		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);

		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = (SystemHelper.isWin() ? 5 : (SystemHelper.isMac() ? 4 : 2));

		area.setLayout(gridLayout);
		area.setLayoutData(gridData);
		area.setBackgroundMode(SWT.INHERIT_DEFAULT);

		GridData layoutData = new GridData();
		// This one GridData is passed to every builder below. createUserLabel, createUserCombo and
		// createPasswordText ignore it and build their own; the password label, the links and the
		// checkbox holders all share it.
		layoutData.verticalIndent = (SystemHelper.isWin() ? 5 : (SystemHelper.isMac() ? 3 : 1));

		// The call order fixes the vertical order in the single-column grid: user label, user
		// field, registration link, password label and field, forgot-password and proxy links,
		// both checkboxes, then the sign-in button.
		createUserLabel(layoutData);
		createUserCombo(layoutData);
		createRegistrationLink(layoutData);
		createPasswordLabel(layoutData);
		createPasswordText(layoutData);
		createRememberLink(layoutData);
		createProxyLink(layoutData);
		createRememberPassBtn(layoutData);
		createAutoStartupBtn(layoutData);
		createButton();

		// Through the base class listener, Enter in these controls submits unless the control is a
		// Link, and Escape closes the dialog with Exit.
		addKeyListener(userTxt, passTxt, remPassCheckButton, registerLink, rememberPass);

		return dialogArea;

	}

	/**
	 * Ignores the passed layout data: the label gets a fixed 200-pixel width and a top indent of 5
	 * on macOS and 10 elsewhere.
	 */
	private void createUserLabel(GridData layout) {

		GridData layoutData = new GridData();
		layoutData.widthHint = 200;
		layoutData.horizontalAlignment = SWT.BEGINNING;

		if (SystemHelper.isMac())
			layoutData.verticalIndent = 5;
		else
			layoutData.verticalIndent = 10;

		userLbl = new Label(area, 1);
		String label = readDialogProperty("label.user");
		userLbl.setText(label);
		userLbl.setLayoutData(layoutData);
	}

	private void createUserCombo(GridData layout) {
		// user name entry
		userTxt = new Text(area, SWT.BORDER | SWT.SINGLE);
		// Replaces the passed layout data so the field fills and grabs the row width instead of
		// sharing the common GridData.
		layout = new GridData(SWT.FILL, SWT.FILL, true, true);
		userTxt.setLayoutData(layout);
	}

	private void createPasswordLabel(GridData layout) {
		passLbl = new Label(area, SWT.NONE);
		String label = readDialogProperty("label.pass");
		passLbl.setText(label);
		passLbl.setLayoutData(layout);
	}

	private void createPasswordText(GridData layout) {
		passTxt = new Text(area, SWT.PASSWORD | SWT.BORDER | SWT.SINGLE);
		layout = new GridData(SWT.FILL, SWT.FILL, true, true);
		passTxt.setLayoutData(layout);
	}

	private void createRegistrationLink(GridData layout) {
		registerLink = new Link(area, 1024);
		String label = readDialogProperty("label.register");
		registerLink.setText(label);
		// This second setText replaces the first and wraps the label in an anchor so the Link
		// draws it as clickable; the selection listener, not the href, decides what a click does.
		registerLink.setText("<a href=\"www.vendor.example\">" + label + "</a>");
		registerLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				performRegister();
			}
		});
		registerLink.setLayoutData(layout);
	}

	private void createRememberLink(GridData layout) {
		// forgot password link
		rememberPass = new Link(area, 128);

		String label = readDialogProperty("label.forgot");
		rememberPass.setText("<a href=\"www.vendor.example\">" + label + "</a>");
		rememberPass.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				performForgotPassword();
			}
		});
		rememberPass.setLayoutData(layout);
	}

	private void createProxyLink(GridData layout) {
		// proxy settings link
		proxylink = new Link(area, 128);
		String label = readDialogProperty("label.proxy");
		proxylink.setText("<a href=\"www.vendor.example\">" + label + "</a>");
		proxylink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				performProxyDialog();
			}
		});
		proxylink.setLayoutData(layout);
	}

	private void createRememberPassBtn(GridData layout) {
		// The checkbox starts from the stored autologin preference and writes it straight back
		// through setAutoLogin. Every toggle is stored at once, not only when sign-in succeeds.
		boolean isAutoLogin = PreferenceUtils.getPreferenceStore().getBoolean("account.management.autologin");

		Composite composite = new Composite(area, SWT.NONE);
		composite.setLayoutData(layout);
		composite.setLayout(new FillLayout());
		composite.setBackgroundMode(SWT.INHERIT_FORCE);

		remPassCheckButton = new Button(composite, SWT.CHECK);
		remPassCheckButton.setSelection(isAutoLogin);
		setAutoLogin(isAutoLogin);

		String label = readDialogProperty("label.remember");
		remPassCheckButton.setText(label);
		remPassCheckButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setAutoLogin(remPassCheckButton.getSelection());
			}
		});
	}

	private void createAutoStartupBtn(GridData layout) {
		boolean isAutoStartup = PreferenceUtils.getPreferenceStore().getBoolean("account.management.autostartup");

		Composite composite2 = new Composite(area, SWT.NONE);
		composite2.setLayoutData(layout);
		composite2.setLayout(new FillLayout());
		composite2.setBackgroundMode(SWT.INHERIT_FORCE);

		launchCheckButton = new Button(composite2, SWT.CHECK);
		launchCheckButton.setSelection(isAutoStartup);

		String label = readDialogProperty("button.lauchBelmemex");
		launchCheckButton.setText(label);
		// Each toggle calls setAutoStartup immediately, which updates the preference and the
		// system startup entry. performLogin applies the checkbox state again on the paths that
		// finish a CUD or local login.
		launchCheckButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setAutoStartup(launchCheckButton.getSelection());
			}
		});
	}

	private void createButton() {
		String text = null;

		signInButton = new Button(area, SWT.NONE);
		text = readDialogProperty("label.signIn");

		GridData signInBtnLayout = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_END);
		// The button is centred at the bottom of the form, at least 80 pixels wide, with a
		// 25-pixel top indent on Windows and 15 elsewhere.
		signInBtnLayout.verticalIndent = (SystemHelper.isWin() ? 25 : 15);
		signInBtnLayout.minimumWidth = 80;
		signInBtnLayout.grabExcessHorizontalSpace = true;

		signInButton.setText(text);
		signInButton.setLayoutData(signInBtnLayout);
		signInButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				performAction();
			}
		});
	}

	/**
	 * Opens registration modally. On any result other than Exit it reads the new account's ID and
	 * password from the shared static userInfo, so that field must be set by then. The credentials
	 * are copied into the form, both checkboxes are refreshed from the stored preferences, and
	 * sign-in runs as if the user had submitted.
	 */
	private void performRegister() {
		RegisterDialog dialog = new RegisterDialog(getParentShell(), dbHelper);
		dialog.open();

		LoginAction action = dialog.getAction();

		IPreferenceStore preferenceStore = PreferenceUtils.getPreferenceStore();

		boolean isAutoLogin = preferenceStore.getBoolean("account.management.autologin");
		boolean isAutoStartup = preferenceStore.getBoolean("account.management.autostartup");

		if (action != LoginAction.Exit) {
			username = userInfo.getUserID();
			password = userInfo.getUserPasswd();

			userTxt.setText(username);
			passTxt.setText(password);

			remPassCheckButton.setSelection(isAutoLogin);
			launchCheckButton.setSelection(isAutoStartup);

			performLogin();
		}
	}

	@Override
	protected void performAction() {
		// Takes the current field text as the credentials; the sign-in button and the Enter key
		// both come through here.
		username = userTxt.getText();
		password = passTxt.getText();
		performLogin();
	}

	/**
	 * Lets a caller sign in from code: the values go into the fields first, so the same field
	 * reads and validation apply.
	 */
	public void performAction(String userName, String pass) {
		userTxt.setText(userName);
		passTxt.setText(pass);

		performAction();
	}

	private void performLogin() {

		// Validation messages are joined into one warning, and the attempt stops here before any
		// network call.
		String errorMsg = validateInput();

		if (errorMsg != null) {
			promptWarningDialog("warning.title", errorMsg);
			return;
		}

		// Waiting cursor
		setCursor(SWT.CURSOR_WAIT);

		CUDProcessResult result = performCUDLogin();

		setCursor(SWT.CURSOR_ARROW);

		if (result == CUDProcessResult.Successfull) {
			updateUserInfo();
			updateDB();
			setAutoStartup(launchCheckButton.getSelection());
			performClose(LoginAction.CUD_Login);
			return;
		}
		// The server rejected the account name but this installation accepts the user. userInfo is
		// filled for the current name, and the rename prompt may clear userInfo and replace
		// username. The second updateUserInfo then fetches the profile under the new name before
		// it is saved. The dialog closes with CUD_Login whether or not the rename happened.
		if (result == CUDProcessResult.IncorrectBelmemexName) {
			updateUserInfo();
			performChangeBelmemexName();
			updateUserInfo();
			updateDB();
			setAutoStartup(launchCheckButton.getSelection());
			performClose(LoginAction.CUD_Login);
			return;
		}
		// Like the success path, this saves the current name, in lower case, and the password to
		// the local database, so the entry found under the previous name is joined by the current
		// one.
		if (result == CUDProcessResult.NotSynchronisedBelmemexName) {
			updateUserInfo();
			updateDB();
			setAutoStartup(launchCheckButton.getSelection());
			performClose(LoginAction.CUD_Login);
			return;
		}
		// With no connection, the login is checked against the local file database instead; if it
		// does not match, the dialog stays open. A Failed result falls through every branch and
		// also leaves the dialog open for another try.
		if (result == CUDProcessResult.ConnectionFailed) {
			setAutoStartup(launchCheckButton.getSelection());
			performLocalLogin();
		} else if (result == CUDProcessResult.RestartNeeded) {
			performClose(LoginAction.Restart);
			return;
		}
	}

	/**
	 * Turns the outcome of CUD authorization, plus the local checks, into one CUDProcessResult,
	 * showing any prompts on the way.
	 */
	private CUDProcessResult performCUDLogin() {

		CUDClientCommunicationService service = CUDClientCommunicationService.getInstance();

		try {

			service.authorizeUser(username, password);

		} catch (CUDLoginFailedException e) {

			promptWarningDialog("warning.title", "input.invalid");

			return CUDProcessResult.Failed;

		} catch (CUDIncorrectBelmemexNameException e) {

			// The server rejected the account name. If this installation accepts the user (first
			// login, or the name is in the local database), the rename path follows; otherwise the
			// user-not-found dialog decides between restart and failure.
			if (canLogin(username))
				return CUDProcessResult.IncorrectBelmemexName;

			return performUserNotFound() ? CUDProcessResult.RestartNeeded : CUDProcessResult.Failed;

		} catch (CUDInvalidCfmCodeException e) {

			// An unconfirmed registration opens a blocking confirmation dialog. Failure, no
			// connection or a communication problem end as Failed; any other return value falls
			// through to the checks after the try block, as if authorization had succeeded.
			ConfirmRegistrationDialog confirmRegistrationDialog = new ConfirmRegistrationDialog(username, getShell());
			confirmRegistrationDialog.setBlockOnOpen(true);
			int result = confirmRegistrationDialog.open();
			if (result == ConfirmRegistrationStatus.FAILURE.getValue()) {
				return CUDProcessResult.Failed;
			} else if (result == ConfirmRegistrationStatus.NO_CONNECTION.getValue()) {
				promptErrorDialog("error.title.noConnection", "error.message.noConnection");
				return CUDProcessResult.Failed;
			} else if (result == ConfirmRegistrationStatus.COMMUNICATION_PROBLEM.getValue()) {
				promptErrorDialog("error.title", "error.message.common");
				return CUDProcessResult.Failed;
			}
		} catch (CUDNoConnectionException e) {
			promptErrorDialog("error.title.noConnection", "error.message.noConnection");
			return CUDProcessResult.ConnectionFailed;
		} catch (CUDCommunicationException e) {
			promptErrorDialog("error.title", "error.message.common");
			return CUDProcessResult.Failed;
		}

		// Authorized: succeed at once on a first login or when this username is in the local
		// database.
		if (canLogin(username)) {
			return CUDProcessResult.Successfull;
		}

		String oldBelmemexName = "";

		// Otherwise the account's previous name is looked up. Any exception from the lookup is
		// swallowed so the checks below still run.
		try {
			CUDClientCommunicationService.initService(username, password);
			oldBelmemexName = CUDClientCommunicationService.getInstance().getOldBelmemexName(username);
		} catch (Exception ex) {
			// do nothing else
		}

		if (canLogin(oldBelmemexName)) {
			return CUDProcessResult.NotSynchronisedBelmemexName;
		}

		return performUserNotFound() ? CUDProcessResult.RestartNeeded : CUDProcessResult.Failed;
	}

	/**
	 * Requires the local database to exist and shows the old-data error otherwise. It closes with
	 * Local_Login only when the username is stored and the password passes isStoredCaseSensitive;
	 * on a mismatch nothing is shown and the dialog stays open.
	 */
	private void performLocalLogin() {

		if (!dbHelper.exists()) {
			promptErrorDialog("error.title.oldData", "error.message.oldData");
			return;
		}

		if (dbHelper.isStored(FileDBHelper.FileDBField.Username, username) && dbHelper.isStoredCaseSensitive(FileDBHelper.FileDBField.Password, password))
			performClose(LoginAction.Local_Login);
	}

	private void performForgotPassword() {
		new RecoverPasswordDialog(getParentShell()).open();
	}

	private void performProxyDialog() {
		new ProxySettingsDialog(getParentShell()).open();
	}

	private void performChangeBelmemexName() {

		// The user is first asked whether to change the account name. Declining, or cancelling the
		// rename dialog, only shows a warning, and performLogin then continues with the unchanged
		// name.
		if (promptQuestionDialog("changeBelmemexName.question.title.changeProposition", MessageFormat.format(
				readDialogProperty("changeBelmemexName.question.message.changeProposition"), userTxt.getText()))) {

			ChangeBelmemexNameDialog changeBelmemexNameDialog = new ChangeBelmemexNameDialog(getParentShell(), userTxt.getText());

			int result = changeBelmemexNameDialog.open();

			if (result == IDialogConstants.OK_ID) {

				// Clearing userInfo makes the next updateUserInfo fetch the profile again under
				// the new name.
				userInfo = null;

				username = changeBelmemexNameDialog.getBelmemexName();

				if (changeBelmemexNameDialog.getChangeStatus() == ChangeBelmemexNameDialog.STATUS_OK) {

					// The confirmation appears only when the rename dialog reports STATUS_OK;
					// username has already taken the dialog's name either way.
					promptInformationDialog("changeBelmemexName.info.title.belmemexNameChanged", MessageFormat.format(
							readDialogProperty("changeBelmemexName.info.message.belmemexNameChanged"), username));
				}
			} else if (result == IDialogConstants.CANCEL_ID) {
				promptWarningDialog("changeBelmemexName.warning.title.belmemexNameNotChanged",
						"changeBelmemexName.warning.message.belmemexNameNotChanged");
			}
		} else {
			promptWarningDialog("changeBelmemexName.warning.title.belmemexNameNotChanged",
					"changeBelmemexName.warning.message.belmemexNameNotChanged");
		}
	}

	/**
	 * Fetches a profile only when userInfo is null, after initialising the service with the
	 * current credentials; a communication failure gives an empty UserInfoAdapter instead of an
	 * error. In every case the ID and password are then overwritten with the current username and
	 * password.
	 */
	private void updateUserInfo() {
		if (userInfo == null) {
			CUDClientCommunicationService.initService(username, password);
			CUDClientCommunicationService service = CUDClientCommunicationService.getInstance();
			try {
				userInfo = service.getUserProfile(username);
			} catch (CUDCommunicationException e) {
				userInfo = new UserInfoAdapter();
			}
		}

		userInfo.setUserID(username);
		userInfo.setUserPasswd(password);
	}
}
