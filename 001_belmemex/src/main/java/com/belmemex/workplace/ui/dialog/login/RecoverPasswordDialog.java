/*
 * Asks for an email address and sends a password recovery request for it. OK starts disabled and
 * the field's modify listener enables it once the field holds text. Pressing OK runs the email
 * validator, which on failure shows its message in the label below the field. A valid address goes
 * to the CUDClientCommunicationService singleton, the outcome is reported in a message dialog, and
 * only a request with no exception reaches the superclass OK handling.
 */
package com.belmemex.workplace.ui.dialog.login;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.exceptions.CUDNoConnectionException;
import com.belmemex.workplace.ui.dialog.AbstractDialog;
import com.belmemex.workplace.ui.validators.EmailNotEmptyInputFieldValidator;
import com.belmemex.workplace.ui.validators.IInputFieldValidator;
import com.belmemex.workplace.util.TextUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RecoverPasswordDialog extends AbstractDialog{
	
	public static final int DATA_LENGTH = 290;
	
	private Label forgotLabel;
	private Text forgotText;
	private Label errorLabel;
	private IInputFieldValidator emailValidator;

	protected RecoverPasswordDialog(Shell parentShell) {
		super(parentShell);
		propertiesPrefix = "RecoverPasswordDialog";
		String emailCaption = readDialogProperty("caption.email");
		// propertiesPrefix is set first, ahead of every readDialogProperty call.
		emailValidator = new EmailNotEmptyInputFieldValidator(emailCaption);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		String title = readDialogProperty("title");
		shell.setText(title);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent); 
		
		GridData data = new GridData();
		// Linux gets wider hints: 370 pixels for the area and label there, 335 elsewhere.
		if(SystemHelper.isLinux()){
			data.widthHint = DATA_LENGTH + 80;
		}else{
			data.widthHint = DATA_LENGTH + 45;
		}
		composite.setLayoutData(data);
		
		GridData labData = new GridData();
		if(SystemHelper.isLinux()){
			labData.widthHint = DATA_LENGTH + 80;
		}else{
			labData.widthHint = DATA_LENGTH + 45;
		}
		labData.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
		
		String labelTxt = readDialogProperty("label.email");
		forgotLabel = new Label(composite, SWT.NONE);
		forgotLabel.setLayoutData(labData);
		// The label text is compacted against a limit of 550 (DATA_LENGTH + 260).
		forgotLabel.setText(TextUtils.compact(labelTxt, DATA_LENGTH + 260));
		
		forgotText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		GridData foData = new GridData();
		foData.horizontalAlignment = GridData.BEGINNING;
		if(SystemHelper.isLinux()){
			foData.widthHint = DATA_LENGTH + 50;
		}else{
			foData.widthHint = DATA_LENGTH + 15;
		}
		forgotText.setLayoutData(foData);
		// Any non-empty text enables OK; the address format is checked only by validate on OK.
		forgotText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				String userValue = forgotText.getText();
				int partValue = forgotText.getCharCount();
				if(((userValue != null) && (partValue > 0))){
					enableOK();
				}else{
					disableOK();
				}
			}
		});
		
		errorLabel = new Label(composite, SWT.NONE);
		GridData erData = new GridData();
		erData.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
		erData.widthHint = DATA_LENGTH + 30;
		if(SystemHelper.isMac()){
			erData.heightHint = 35;
		}else{
			erData.heightHint = 30;
		}
		errorLabel.setLayoutData(erData);
		// Set after setLayoutData, but on the same GridData object, so it still applies at the
		// next layout.
		erData.verticalIndent = 0;
		return composite;
	}
	
	private void enableOK(){
		getOKButton().setEnabled(true);
		errorLabel.setVisible(false);
	}
	
	private void disableOK(){
		getOKButton().setEnabled(false);
		errorLabel.setVisible(false);
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		return super.createButtonBar(parent);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// This runs after createDialogArea, so the OK button exists and starts disabled for the
		// empty field.
		getOKButton().setEnabled(false);
	}
	
	@Override
	protected void showValidationError(String errorMessage) {
		super.showValidationError(errorMessage);
		errorLabel.setVisible(true);
		// The limit is twice the label's current width, e.g. 640 for a 320-pixel label.
		errorLabel.setText(TextUtils.compact(errorMessage, errorLabel.getBounds().width * 2));
	}
	
	private boolean validate(){
		String errorMessage = emailValidator.isValid(forgotText.getText());
		if(errorMessage != null){
			showValidationError(errorMessage);
			return false;
		}
		return true;
	}
	
	@Override
	protected void okPressed() {
		if (!validate()) return;
		setCursor(SWT.CURSOR_WAIT);
		CUDClientCommunicationService cudClient = CUDClientCommunicationService.getInstance();
		
		try {
			cudClient.recoverPassword(forgotText.getText());
		} catch (CUDNoConnectionException e) {
			promptErrorDialog("error.title.noConnection", "error.message.noConnection");
			return;
		} catch (CUDCommunicationException e) {
			promptWarningDialog("error.title.nonMatching", "label.email.doesntMatch");
			return;
		}
		promptInformationDialog("info.title.matching", "label.email.match");
		super.okPressed();
	}
}
