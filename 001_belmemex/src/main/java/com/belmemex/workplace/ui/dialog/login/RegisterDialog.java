/*
 * Registers a new user account through a form that collects a user name, the password twice, the
 * email address twice, an answer to a survey question, and two startup preferences. The
 * constructor prepares the validators, and createDialogArea builds the widgets. When OK is
 * pressed, performRegistration copies the widget text into fields and validates it as one combined
 * message, then passes a UserInfoAdapter to the CUD communication service. The dialog closes with
 * LoginAction.Register only when the service call succeeds; every failure shows a dialog and
 * leaves the form open with its input intact. The username, password, userInfo and two of the
 * validators are fields inherited from LoginProcessDialog and are shared with it.
 */
package com.belmemex.workplace.ui.dialog.login;

import com.belmemex.core.locale.BaseLocale;
import com.belmemex.core.util.SystemHelper;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.exceptions.CUDEmailAddressIsIncorrectException;
import com.belmemex.services.cud.exceptions.CUDNoConnectionException;
import com.belmemex.services.cud.exceptions.CUDRegistrationFailedException;
import com.belmemex.services.cud.userinfo.UserInfoAdapter;
import com.belmemex.workplace.init.SurveyQuestion;
import com.belmemex.workplace.login.LoginAction;
import com.belmemex.workplace.services.data.FileDBHelper;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.validators.BelmemexNameInputValidator;
import com.belmemex.workplace.ui.validators.EmailNotEmptyInputFieldValidator;
import com.belmemex.workplace.ui.validators.EmptyInputFieldValidator;
import com.belmemex.workplace.ui.validators.EqualInputFieldValidator;
import com.belmemex.workplace.ui.validators.IInputFieldValidator;
import com.belmemex.workplace.ui.validators.IMultipleInputFieldValidator;
import com.belmemex.workplace.util.LanguagePreferences;
import com.belmemex.workplace.util.TextUtils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for registering a new user.
 */

@SuppressWarnings("nls")
public class RegisterDialog extends LoginProcessDialog {

    /**
     * System property key that setSurveyInformation reads to report the operating system name in
     * the survey data.
     */
    private static final String OS_NAME = "os.name";

    // The user input text field
    private Text userTxt;

    private Label userLbl;

    private Label passLbl;

    private Text passTxt;

    private Label emailLbl;

    private Text emailTxt;

    private Label repeatEmailLbl;

    private Text repeatEmailTxt;

    private Button launchBtn;

    private Label hearFromLabel;

    private Combo hearFromInfo;

    private Button rememberChkBtn;

    private Label importantLbl;

    private Image importantImage;

    private Label repeatPassLbl;

    private Text repeatPassTxt;

    private Label requirementsLbl;

    private Link charactersLink;

    private Composite area;

    private GridLayout gridLayout;

    private Label imageLabel;

    public static final int LABEL_HEIGHT = 20;

    /**
     * Pixel width hint for the field labels and for the image label, but on Linux the shared label
     * layout data uses 145 instead.
     */
    public static final int LABEL_WIDTH = 125;

    public static final int TEXT_HEIGHT = 20;

    /**
     * Pixel width hint given to the single GridData that is shared by all five text fields.
     */
    public static final int TEXT_WIDTH = 200;

    /**
     * Checks the first email field on its own, while emailsValidator compares the two email
     * fields.
     */
    private IInputFieldValidator emailValidator;

    private IMultipleInputFieldValidator passwordsValidator;

    private IMultipleInputFieldValidator emailsValidator;

    /**
     * email, repeatEmail and repeatPassword are only filled by readInputFields, so they hold the
     * text from the most recent OK press and not the live widget contents.
     */
    private String email;

    private String repeatEmail;

    private String repeatPassword;

    /**
     * Constructor for RegisterDialog.
     * 
     * @param shell
     *            Shell
     * @param fileDbHelper
     *            File Database Helper
     */
    protected RegisterDialog(Shell shell, FileDBHelper fileDbHelper) {
        super(shell, fileDbHelper);
        // The prefix is assigned before initValidators runs, so the property reads there happen
        // with this dialog's prefix in place.
        propertiesPrefix = "RegisterDialog";
        initValidators();
    }

    @Override
    protected void initValidators() {
        // The validators are given the same localized captions that label the fields, so a
        // validation message can name the field that failed.
        String userNameLabel = readDialogProperty("label.userName");
        String passwordLabel = readDialogProperty("label.password");
        String repeatPasswordLabel = readDialogProperty("label.repeatPassword");
        String emailLabel = readDialogProperty("label.email");
        String repeatEmailLabel = readDialogProperty("label.repeatEmail");

        // Create the validators
        this.emailValidator = new EmailNotEmptyInputFieldValidator(emailLabel);
        // usernameValidator and passwordValidator are inherited fields, while the other three
        // validators are used directly by validateInput in this class.
        this.usernameValidator = new BelmemexNameInputValidator(userNameLabel);
        this.passwordValidator = new EmptyInputFieldValidator(passwordLabel);
        this.passwordsValidator = new EqualInputFieldValidator(new String[] {
                passwordLabel, repeatPasswordLabel });
        this.emailsValidator = new EqualInputFieldValidator(new String[] {
                emailLabel, repeatEmailLabel });
    }

    /**
     * Configures the shell and sets its title.
     * 
     * @param shell
     *            Shell
     */
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        // Set the title of the dialog from the dialog properties
        shell.setText(readDialogProperty("title"));
    }

    /**
     * Action to perform when the user has hit cancel.
     */
    @Override
    protected void cancelPressed() {
        // Closes the dialog without reading the fields or contacting the service, so userInfo is
        // left unchanged.
        close();
    }

    /**
     * Action to perform when the user has hit OK.
     */
    @Override
    protected void okPressed() {
        performAction();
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

        // A two-column grid puts each label beside its field, and controls whose GridData spans 2
        // columns take a whole row.
        area = (Composite) super.createDialogArea(parent);
        gridLayout = new GridLayout();
        gridLayout.horizontalSpacing = 10;
        gridLayout.numColumns = 2;
        gridLayout.marginWidth = 20;
        gridLayout.marginTop = 30;
        area.setLayout(gridLayout);

        // One listener instance is shared by the two password fields and the two email fields, but
        // it is not attached to the username field.
        DisableCopyCutPasteListener keyListener = new DisableCopyCutPasteListener();

        userLbl = new Label(area, SWT.NONE);
        userLbl.setAlignment(SWT.LEFT);
        // This one GridData object is set on all five field labels, so the Linux width chosen
        // below applies to every label.
        GridData gridLabel = new GridData(SWT.FILL, SWT.CENTER, false,
                false);
        gridLabel.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
        if (SystemHelper.isLinux()) {
            gridLabel.widthHint = 145;
        } else {
            gridLabel.widthHint = LABEL_WIDTH;
		}
		String username = readDialogProperty("label.userName");
        userLbl.setText(username);
        userLbl.setLayoutData(gridLabel);

        userTxt = new Text(area, SWT.BORDER);
        GridData gridText = new GridData(SWT.LEFT, SWT.CENTER,
                true, false);
        gridText.widthHint = TEXT_WIDTH;
        userTxt.setLayoutData(gridText);
        String warning = readDialogProperty("warning.characters.message");
        userTxt.setToolTipText(warning);
        // The limit comes from the inherited MAX_USERNAME_LENGTH, so longer names are stopped at
        // entry rather than at validation.
        userTxt.setTextLimit(MAX_USERNAME_LENGTH);

        // The row composite spans both grid columns and keeps the requirements text and its link
        // together on one line at the right.
        Composite composite = new Composite(area, SWT.RIGHT);
        composite.setLayout(new RowLayout());
        requirementsLbl = new Label(composite, SWT.NONE);
        requirementsLbl.setAlignment(SWT.RIGHT);
        String requirements = readDialogProperty("label.passRequirements");
        requirementsLbl.setText(requirements);
        composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
                false, 2, 1));

        charactersLink = new Link(composite, SWT.NONE);
        String allPasswordChars = readDialogProperty("label.passRequirementsCharacters");
        charactersLink
                .setText("<a href=\"www.vendor.example\">" + allPasswordChars + "</a>");

        // The link does not navigate anywhere; selecting it opens the characters warning dialog,
        // which uses the same message as the username tooltip.
        charactersLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                showCharactersWarning();
            }
        });

        passLbl = new Label(area, SWT.NONE);
        passLbl.setAlignment(SWT.LEFT);
        passLbl.setLayoutData(gridLabel);
        String password = readDialogProperty("label.password");
        passLbl.setText(password);

        passTxt = new Text(area, SWT.BORDER | SWT.PASSWORD);
        passTxt.setLayoutData(gridText);
        //Replace the context menu with an empty one on password text field
        passTxt.setMenu(new Menu(area));
        passTxt.addKeyListener(keyListener);

        repeatPassLbl = new Label(area, SWT.NONE);
        repeatPassLbl.setAlignment(SWT.LEFT);
        repeatPassLbl.setLayoutData(gridLabel);
        String repeatPassword = readDialogProperty("label.repeatPassword");
        repeatPassLbl.setText(repeatPassword);

        repeatPassTxt = new Text(area, SWT.BORDER | SWT.PASSWORD);
        repeatPassTxt
                .setLayoutData(gridText);

      //Replace the context menu with an empty one on repeat password text field
        repeatPassTxt.setMenu(new Menu(area));
        repeatPassTxt.addKeyListener(keyListener);
        
        emailLbl = new Label(area, SWT.NONE);
        emailLbl.setAlignment(SWT.LEFT);
        emailLbl.setLayoutData(gridLabel);
        String labelEmail = readDialogProperty("label.email");
        emailLbl.setText(labelEmail);

        emailTxt = new Text(area, SWT.BORDER);
        emailTxt.setLayoutData(gridText);
        //Replace the context menu with an empty one on email text field
        emailTxt.setMenu(new Menu(area));
        emailTxt.addKeyListener(keyListener);

        repeatEmailLbl = new Label(area, SWT.NONE);
        repeatEmailLbl.setAlignment(SWT.LEFT);
        repeatEmailLbl.setLayoutData(gridLabel);
        String labelRepeatEmail = readDialogProperty("label.repeatEmail");
        repeatEmailLbl.setText(labelRepeatEmail);

        repeatEmailTxt = new Text(area, SWT.BORDER);
        repeatEmailTxt.setLayoutData(gridText);
        
        //Replace the context menu with an empty one on repeat email text field
        repeatEmailTxt.setMenu(new Menu(area));
        repeatEmailTxt.addKeyListener(keyListener);
        
        imageLabel = new Label(area, SWT.NONE);
        imageLabel.setAlignment(SWT.NONE | SWT.RIGHT);
        GridData gridImage = new GridData(SWT.FILL, SWT.CENTER, false,
                false);
        gridImage.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
        gridImage.widthHint = LABEL_WIDTH;
        // The image is looked up by the name stored in the dialog property "image".
        importantImage = ImageFactory.getImage(readDialogProperty("image"));
        imageLabel.setImage(importantImage);
        imageLabel.setLayoutData(gridImage);

        importantLbl = new Label(area, SWT.RIGHT);
        importantLbl.setAlignment(SWT.LEFT);
        GridData gridImportant = new GridData(SWT.LEFT,
                SWT.CENTER, true, false);
        gridImportant.widthHint = 215;
        importantLbl.setLayoutData(gridImportant);
        String imporantEmail = readDialogProperty("label.importantEmail");
        importantLbl.setText(TextUtils.compact(imporantEmail, 380));

        hearFromLabel = new Label(area, SWT.NONE);
        GridData gridHiddenCheckBtn = new GridData(SWT.LEFT,
                SWT.CENTER, false, false, 2, 1);
        gridHiddenCheckBtn.verticalIndent = 10;
        hearFromLabel.setLayoutData(gridHiddenCheckBtn);
        hearFromLabel.setAlignment(SWT.LEFT);
        String hearFrom = readDialogProperty("label.hearFrom");
        hearFromLabel.setText(hearFrom);

        // Because the combo is READ_ONLY, only SurveyAnswer values can be chosen, and
        // getSelectionIndex returns -1 if the user never picks one.
        hearFromInfo = new Combo(area, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData gridSurvey = new GridData(SWT.LEFT, SWT.CENTER,
                false, false, 2, 1);
        gridSurvey.heightHint = 30;
        gridSurvey.widthHint = 325;
        hearFromInfo.setLayoutData(gridSurvey);
        String[] values = SurveyQuestion.SurveyAnswer.getValues();
        hearFromInfo.setItems(values);

        rememberChkBtn = new Button(area, SWT.CHECK);
        // setAutoLogin runs when the user toggles the box and, with the box's state, when the
        // registration succeeds.
        rememberChkBtn.setSelection(true);
        GridData gridCheckBtn = new GridData(SWT.LEFT, SWT.CENTER,
                false, false, 2, 1);
        gridCheckBtn.heightHint = 30;
        rememberChkBtn.setLayoutData(gridCheckBtn);
        String remember = readDialogProperty("button.rememberPassword");
        rememberChkBtn.setText(remember);
        rememberChkBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                setAutoLogin(rememberChkBtn.getSelection());
            }
        });

        launchBtn = new Button(area, SWT.CHECK);
        // As with the remember box, setAutoStartup runs when the user toggles the box and, with the
        // box's state, when the registration succeeds.
        launchBtn.setSelection(true);
        GridData gridStartChkBtn = new GridData(SWT.LEFT,
                SWT.CENTER, false, false, 2, 1);
        gridStartChkBtn.heightHint = 30;
        launchBtn.setLayoutData(gridStartChkBtn);
        String launch = readDialogProperty("button.lauchBelmemex");
        launchBtn.setText(launch);
        launchBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                setAutoStartup(launchBtn.getSelection());
            }
        });

        addKeyListener(userTxt, passTxt, this.repeatPassTxt, emailTxt,
                repeatEmailTxt, rememberChkBtn, launchBtn, hearFromInfo);

        return area;
    }

    /**
     * Carries out the action for the Ok button.
     */
    @Override
    protected void performAction() {
        this.performRegistration();
    }

    /**
     * Reads text straight from the widgets, so createDialogArea must already have run; it has to
     * be called before validateInput, which reads only the copied fields.
     */
    private void readInputFields() {
        this.username = userTxt.getText();
        this.password = passTxt.getText();
        this.repeatPassword = repeatPassTxt.getText();
        this.email = emailTxt.getText();
        this.repeatEmail = repeatEmailTxt.getText();
    }

    /**
     * Steps run strictly in order: read the fields, validate them, and contact the service only if
     * validation passes. Preferences are saved and the dialog closed only after a successful
     * service call, so a rejected attempt leaves the form open for correction.
     */
    private void performRegistration() {
        this.readInputFields();
        String invalidInput = this.validateInput();
        if (invalidInput != null) {
        	promptWarningDialog("warning.title", invalidInput);
        } else if (performCUDRegistration()) {
            setAutoLogin(rememberChkBtn.getSelection());
            setAutoStartup(launchBtn.getSelection());
            performClose(LoginAction.Register);
        }
    }

    
	/**
	 * Returns true and stores the new user info only when registerUser throws none of the four
	 * caught exceptions; each caught exception shows its own dialog and returns false.
	 */
	private boolean performCUDRegistration(){
		setCursor(SWT.CURSOR_WAIT);
		UserInfoAdapter newUserInfo = new UserInfoAdapter();
		newUserInfo.setUserID(username);
		newUserInfo.setUserPasswd(password);
		newUserInfo.setEmail(email);
		// No region or language is chosen in this form, so both are sent as the not-available
		// code.
		newUserInfo.setRegion(BaseLocale.NOT_AVAILABLE_CODE);
		newUserInfo.setLanguage(BaseLocale.NOT_AVAILABLE_CODE);
		// Adds the operating system, the workplace language and the survey answer index before the
		// request is sent.
		setSurveyInformation(newUserInfo);

		CUDClientCommunicationService cudComService = CUDClientCommunicationService.getInstance();
		try {
			cudComService.registerUser(newUserInfo);
		}
		catch(CUDEmailAddressIsIncorrectException ex){
			promptErrorDialog("error.title.badEmail", "error.message.badEmail");
			return false;
		}
		catch(CUDRegistrationFailedException ex){
			// A failed registration is reported with the name-taken title and the general
			// invalid-input message.
			promptWarningDialog("error.title.collanosnameTaken", "input.invalid");
			return false;
		}
		catch (CUDNoConnectionException ex) {
			promptErrorDialog("error.title.noConnection", "error.message.noConnection");
			return false;
		} 
		catch (CUDCommunicationException ex) {
			promptErrorDialog("error.title", "error.message.common");
			return false;
		}
		
		// userInfo is assigned only here, after registerUser returns normally, so a failed attempt
		// never replaces the previous value.
		userInfo = newUserInfo;
		return true;
	}
	
    /**
     * Shows custom warning dialog which explains the valid characters.
     */
    private void showCharactersWarning() {
        String title = readDialogProperty("warning.characters.title");
        String message = readDialogProperty("warning.characters.message");
        MessageDialog.openWarning(this.getShell(), title,
                message);
    }

    /**
     * Validates the user input.
     * 
     * @return <code>null</code> if the input is correct, otherwise returns an
     *         error message.
     */
    @Override
    protected String validateInput() {
        // Runs all four checks every time instead of stopping at the first failure, and collects
        // their messages into one buffer so that a single warning lists every problem. For
        // example, if only the passwords differ, only that message is added, so the buffer is
        // non-empty and the method returns it.
        StringBuffer sb = new StringBuffer();

        // The inherited check runs first, so its message, if any, heads the combined warning.
        String username_validation = super.validateInput();
        this.buildValidationMessage(sb, username_validation);

        String passwords_validation = this.passwordsValidator.areValid(
                this.password, this.repeatPassword);
        this.buildValidationMessage(sb, passwords_validation);

        String email_validation = this.emailValidator.isValid(this.email);
        this.buildValidationMessage(sb, email_validation);

        String emails_validation = this.emailsValidator.areValid(this.email,
                this.repeatEmail);
        this.buildValidationMessage(sb, emails_validation);

        // An empty buffer means no check added a message, so null is returned and
        // performRegistration goes on to the service call.
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Gathers survey information and sets it into the {@link UserInfoAdapter}.
     * 
     * @param userInfo
     *            {@link UserInfoAdapter}
     */
    private void setSurveyInformation(UserInfoAdapter userInfo) {
        String osName = System.getProperty(OS_NAME);
        String sysLanguage = LanguagePreferences.getWorkplaceLanguage();
        // This index is -1 when no survey answer is selected, and it is sent as it stands.
        int hearAnswer = hearFromInfo.getSelectionIndex();
        userInfo.setOSName(osName);
        userInfo.setSysLanguage(sysLanguage);
        userInfo.setHearAnswer(hearAnswer);
    }
}
