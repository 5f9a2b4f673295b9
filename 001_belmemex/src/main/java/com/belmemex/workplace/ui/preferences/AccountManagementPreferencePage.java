/*
 * Preference page for the local account: a remembered-login checkbox, a start-up checkbox, and an
 * old/new/confirm password group. The constructor loads the stored flags and the captions, then
 * builds validators from those captions. performApply always writes both flags. It changes the
 * password only when some password field is filled and all three validators pass; otherwise it
 * marks the page invalid, which makes the inherited performOk return false. A password change
 * updates the local account and the file database first, and rolls both back if the server rejects
 * the change or cannot be reached.
 */
package com.belmemex.workplace.ui.preferences;

import com.belmemex.database.Personal;
import com.belmemex.models.personal.Account;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.exceptions.CUDNoConnectionException;
import com.belmemex.workplace.services.counter.manager.CUDCounterManager;
import com.belmemex.workplace.services.data.FileDBHelper;
import com.belmemex.workplace.ui.validators.EmptyInputFieldValidator;
import com.belmemex.workplace.ui.validators.EqualInputFieldValidator;
import com.belmemex.workplace.ui.validators.IInputFieldValidator;
import com.belmemex.workplace.ui.validators.IMultipleInputFieldValidator;
import com.belmemex.workplace.util.AutoStartupUtil;
import com.belmemex.workplace.util.ProfileUtils;
import com.belmemex.workplace.util.TextUtils;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;

public class AccountManagementPreferencePage extends AbstractPreferencePage {

    private String oldPasswordCaption;
    private Label oldPasswordLabel;
    private Text oldPasswordInput;

    private String newPasswordCaption;
    private Label newPasswordLabel;
    private Text newPasswordInput;

    private String confirmPasswordCaption;
    private Label confirmPasswordLabel;
    private Text confirmPasswordInput;

    private String rememberMeCaption;
    private Button rememberMeButton;
    private boolean currentAutoLogin;

    private String autoStartUpCaption;
    private Button autoStartUpButton;
    private boolean currentAutoStartUp;

    private String passwordsInvalidTitle;

    private IMultipleInputFieldValidator oldPasswordValidator;
    private IInputFieldValidator newPasswordValidator;
    private IMultipleInputFieldValidator equalPasswordsValidator;

    private String currentPassword;

    public AccountManagementPreferencePage() {
        super();

        currentPassword = Personal.getAccount().getPassword();
        // These keys are the ones written by updateAutoLogin and updateAutoStartUp, so the
        // checkboxes start from the last applied values.
        currentAutoLogin = PreferenceUtils.getPreferenceStore().getBoolean("account.management.autologin");
        currentAutoStartUp = PreferenceUtils.getPreferenceStore().getBoolean("account.management.autostartup");

        // Must run before the validators are built, because they receive the captions it reads;
        // moving it later would hand them null captions.
        readInitProperties();

        setImageDescriptor(getPreferencePageImageDescriptor());

        // Validators return null when the inputs pass and an error message otherwise; the captions
        // name the fields in that message.
        equalPasswordsValidator = new EqualInputFieldValidator(true, new String[] { newPasswordCaption,
                confirmPasswordCaption });
        newPasswordValidator = new EmptyInputFieldValidator(newPasswordCaption);
        String currentPasswordCaption = readPageproperty("preference.passwordManagement.caption.currentPassword");
        // Compares the stored password with the typed old password, so a wrong old password blocks
        // the change.
        oldPasswordValidator = new EqualInputFieldValidator(true, new String[] { currentPasswordCaption,
                oldPasswordCaption });
    }

    @Override
    protected void readInitProperties() {
        rememberMeCaption = readPageproperty("preference.rememberMe.label.description");
        autoStartUpCaption = readPageproperty("preference.autoStartUp.label.description");
        oldPasswordCaption = readPageproperty("preference.passwordManagement.label.oldPassword");
        newPasswordCaption = readPageproperty("preference.passwordManagement.label.newPassword");
        confirmPasswordCaption = readPageproperty("preference.passwordManagement.label.confirmPassword");

        passwordsInvalidTitle = readPageproperty("preference.passwordManagement.error.title.invalidPasswords");
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        container.setLayout(gridLayout);

        createRememberMeArea(container);
        createAutoStartUpArea(container);
        createPasswordManagementArea(container);

        return container;
    }

    private void createRememberMeArea(Composite composite) {
        Composite container = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        container.setLayout(layout);

        rememberMeButton = createButton(container, SWT.CHECK, rememberMeCaption);
        // Any checkbox toggle or password edit clears an earlier invalid state through the
        // inherited reset listeners, letting the user retry.
        rememberMeButton.addSelectionListener(selectionResetListener);
        rememberMeButton.setSelection(currentAutoLogin);
    }

    private void createAutoStartUpArea(Composite composite) {
        Composite container = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        container.setLayout(layout);

        autoStartUpButton = createButton(container, SWT.CHECK, autoStartUpCaption);
        autoStartUpButton.addSelectionListener(selectionResetListener);
        autoStartUpButton.setSelection(currentAutoStartUp);
    }
    
    private void createPasswordManagementArea(Composite composite) {
        Group container = createGroup(composite, 2, readPageproperty("preference.passwordManagement.label.changePassword"));

        oldPasswordLabel = createLabel(container, oldPasswordCaption);
        oldPasswordInput = createInputArea(container, SWT.PASSWORD);
        oldPasswordInput.addModifyListener(modifyResetListener);

        newPasswordLabel = createLabel(container, newPasswordCaption);
        newPasswordInput = createInputArea(container, SWT.PASSWORD);
        newPasswordInput.addModifyListener(modifyResetListener);

        confirmPasswordLabel = createLabel(container, confirmPasswordCaption);
        confirmPasswordInput = createInputArea(container, SWT.PASSWORD);
        confirmPasswordInput.addModifyListener(modifyResetListener);
    }

    @Override
    public void init(IWorkbench workbench) {
        // empty implementation
    }

    
    private void updateAutoLogin(boolean autologin) {
        PreferenceUtils.getPreferenceStore().setValue("account.management.autologin", autologin);
    }

    private void updateAutoStartUp(boolean autostartup) {
        PreferenceUtils.getPreferenceStore().setValue("account.management.autostartup", autostartup);

        // The install directory's absolute path is passed to AutoStartupUtil, so the stored flag
        // and the enable/disable call follow the same checkbox.
        File root = new File(Platform.getInstallLocation().getURL().getPath());
        if (autostartup) {
            AutoStartupUtil.setEnabled(root.getAbsolutePath());
        } else {
            AutoStartupUtil.setDisabled(root.getAbsolutePath());
        }
    }

    /**
     * Runs under a wait cursor, which every path turns back to the arrow.
     */
    private void updateProfile(String newPassword) {
        setCursor(SWT.CURSOR_WAIT);

        Account account = Personal.getAccount();
        String oldPassword = account.getPassword();
        // Re-entering the current password writes nothing; only the fields are cleared.
        if (oldPassword.equals(newPassword)) {
            resetInput();
            setCursor(SWT.CURSOR_ARROW);
            return;
        }

        // Local state changes first: the account object and the file database get the new password
        // before the server is contacted.
        account.setPassword(newPassword);

        FileDBHelper helper = new FileDBHelper();
        helper.persist(FileDBHelper.FileDBField.Password, newPassword);

        ProfileUtils.getUserInfo(account);

        CUDClientCommunicationService cudService = CUDClientCommunicationService.getInstance();
        try {
            // Once the server accepts the change, the service is re-initialized and the counter
            // manager updated, so later calls use the new password.
            cudService.changeUserPassword(newPassword);

            CUDClientCommunicationService.initService(account.getBelmemexName(), newPassword);
            CUDCounterManager.getInstance().updatePasswordForCUDAccessing(
                    newPassword);
        } catch (CUDNoConnectionException e) {
            e.printStackTrace();
            // On a failed server call both local copies are set back to the old password before
            // the error dialog, keeping them in step with the server.
            account.setPassword(oldPassword);
            helper.persist(FileDBHelper.FileDBField.Password, oldPassword);
            popupCUDNoConnectionErrorDialog();
        } catch (CUDCommunicationException e) {
            e.printStackTrace();
            account.setPassword(oldPassword);
            helper.persist(FileDBHelper.FileDBField.Password, oldPassword);
            popupCUDErrorDialog();
        } catch (IllegalAccessException e) {
            // the counter manager is not yet created, create it with the new password
            CUDCounterManager.getInstance(account.getBelmemexName(), newPassword, 10 * 60 * 1000L);
        } finally {
            setCursor(SWT.CURSOR_ARROW);

            // Runs on success and after a rollback alike, so what is persisted is either the new
            // password or the restored old one.
            account.store();
            helper.storeDB();
        }

        // The fields are cleared after both a success and a handled failure, which also marks the
        // page valid.
        resetInput();
    }

    /**
     * The checks run in order and stop at the first failure with an error dialog. The old password
     * must match the stored one, the new one must not be empty, and the confirmation must equal
     * the new one.
     */
    private boolean validate() {
        String oldPassword = Personal.getAccount().getPassword();

        String message;
        if ((message = oldPasswordValidator.areValid(oldPassword, oldPasswordInput.getText())) != null) {
            popupErrorDialog(passwordsInvalidTitle, message);
            return false;
        }

        if ((message = newPasswordValidator.isValid(newPasswordInput.getText())) != null) {

            popupErrorDialog(passwordsInvalidTitle, message);

            return false;
        }
        if ((message = equalPasswordsValidator.areValid(newPasswordInput.getText(), confirmPasswordInput.getText())) != null) {

            popupErrorDialog(passwordsInvalidTitle, message);

            return false;
        }

        return true;
    }

    /**
     * When all three fields count as empty, performApply treats the page as having no password
     * change.
     */
    private boolean areInputFieldsEmpty() {
        return TextUtils.areEmpty(oldPasswordInput.getText(), newPasswordInput.getText(), confirmPasswordInput
                .getText());
    }

    @Override
    public boolean performCancel() {
        return super.performCancel();
    }

    @Override
    protected void performDefaults() {
        // Defaults are only shown, not saved: both boxes are checked and the fields cleared, and
        // the preference store changes only on apply.
        rememberMeButton.setSelection(true);
        autoStartUpButton.setSelection(true);
        
        resetInput();
    }

    @Override
    protected void performApply() {
        // The flags are saved before the password check, so they persist even when the password
        // part fails validation.
        updateAutoLogin(rememberMeButton.getSelection());
        updateAutoStartUp(autoStartUpButton.getSelection());

        if (areInputFieldsEmpty()) {
            setValid(true);
            return;
        }

        if (!validate()) {
            // The inherited performOk calls this method and returns false while the page is
            // invalid, so the preference dialog does not close on a bad password.
            setValid(false);
            return;
        }
        
        updateProfile(newPasswordInput.getText());
    }

    @Override
    protected void resetInput() {
        oldPasswordInput.setText("");
        newPasswordInput.setText("");
        confirmPasswordInput.setText("");
        
        // Clearing the fields is also how the page regains its valid state after a failed
        // validation.
        setValid(true);
    }

}
