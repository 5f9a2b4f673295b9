/*
 * Collects a new belmemex name, checks it locally and then asks the CUD communication service to
 * apply it. The OK button is disabled until the field holds at least one character, and the modify
 * listener keeps it in step with the text. On OK, the typed text goes through the validator first,
 * then to the service. The returned status decides whether the dialog stays open with an
 * information prompt or closes. Callers read getBelmemexName and getChangeStatus after the dialog
 * closes.
 */
package com.belmemex.workplace.ui.dialog.login;

import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.exceptions.CUDNoConnectionException;
import com.belmemex.workplace.ui.dialog.AbstractDialog;
import com.belmemex.workplace.ui.validators.BelmemexNameInputValidator;
import com.belmemex.workplace.ui.validators.IInputFieldValidator;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog which allows to name belmemex.
 */
public class ChangeBelmemexNameDialog extends AbstractDialog {

  /**
   * STATUS_OK is returned when belmemex name was renamed without errors
   */
  public final static int STATUS_OK = 1;
  /**
   * STATUS_BELMEMEX_NAME_EXISTS is returned when new belmemex name already
   * exists in CUD
   */
  public final static int STATUS_BELMEMEX_NAME_EXISTS = -65526;

  /**
   * STATUS_BELMEMEX_NAME_INCORRECT is returned when new belmemex name is
   * incorrect (invalid pattern, length)
   */

  public final static int STATUS_BELMEMEX_NAME_INCORRECT = -65525;
  /**
   * STATUS_BELMEMEX_NAME_WAS_CORRECT is returned when new belmemex name is does
   * not differ from existing belmemex name
   */
  public final static int STATUS_BELMEMEX_NAME_WAS_CORRECT = -65524;

  private static final int TEXT_MINIMUM_WIDTH = 200;

  private Label newBelmemexNameLabel;
  private Text newBelmemexNameText;
  private String belmemexName;
  /**
   * Starts as STATUS_OK and changes only when the service call returns, so a dialog closed by
   * Cancel still reports STATUS_OK.
   */
  private int changeStatus = STATUS_OK;
  private IInputFieldValidator validator;

  protected ChangeBelmemexNameDialog(Shell shell, String belmemexName) {
    super(shell);
    this.belmemexName = belmemexName;
    propertiesPrefix = "ChangeBelmemexNameDialog";
    // The caption property shown on the label is also handed to the validator; propertiesPrefix is
    // assigned just above so this read uses this dialog's prefix.
    validator = new BelmemexNameInputValidator(readDialogProperty("caption"));
  }

  /**
   * 
   * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
   */
  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText(readDialogProperty("title"));
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite dialogArea = (Composite) super.createDialogArea(parent);

    GridData rd = new GridData();
    rd.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;

    newBelmemexNameLabel = new Label(dialogArea, SWT.NONE);
    newBelmemexNameLabel.setLayoutData(rd);
    newBelmemexNameLabel.setText(readDialogProperty("caption"));

    newBelmemexNameText = new Text(dialogArea, SWT.BORDER | SWT.SINGLE);
    GridData textData = new GridData();
    textData.horizontalAlignment = GridData.BEGINNING;
    // The text field is as wide as the label's natural width but never narrower than
    // TEXT_MINIMUM_WIDTH: a 150 px label gives 200, a 260 px label gives 260.
    int computedWidth = newBelmemexNameLabel.computeSize(SWT.DEFAULT,
        SWT.DEFAULT).x;
    if (computedWidth < TEXT_MINIMUM_WIDTH) {
      computedWidth = TEXT_MINIMUM_WIDTH;
    }
    textData.widthHint = computedWidth;
    newBelmemexNameText.setLayoutData(textData);

    // Only checks that the field is non-empty, not that the name is valid; full validation waits
    // until OK is pressed, and clearing the field disables OK again.
    newBelmemexNameText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        String text = newBelmemexNameText.getText();
        int charCount = newBelmemexNameText.getCharCount();
        if ((text != null) && (charCount > 0)) {
          enableOK();
        } else {
          disableOK();
        }
      }
    });

    rd.verticalIndent = 0;

    return dialogArea;
  }

  private void enableOK() {
    getButton(IDialogConstants.OK_ID).setEnabled(true);
  }

  private void disableOK() {
    getButton(IDialogConstants.OK_ID).setEnabled(false);
  }

  /**
   * 
   * @param parent
   * @return Control
   * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected Control createButtonBar(Composite parent) {
    return super.createButtonBar(parent);
  }

  /**
   * 
   * @param parent
   * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    super.createButtonsForButtonBar(parent);

    // The field starts empty, so OK starts disabled; the modify listener above enables it once
    // text is typed.
    getButton(IDialogConstants.OK_ID).setEnabled(false);
  }

  @Override
  protected void showValidationError(String message) {
    super.showValidationError(message);
  }

  /**
   * The validator signals a valid name by returning null; any other value is the message shown to
   * the user.
   */
  private boolean validate() {
    String validationError = validator
        .isValid(newBelmemexNameText.getText());

    if (validationError != null) {
      showValidationError(validationError);
      return false;
    }
    return true;
  }

  /**
   * 
   * @see org.eclipse.jface.dialogs.Dialog#okPressed()
   */
  @Override
  protected void okPressed() {
    // Stored before validation, so getBelmemexName returns the typed text even when the name is
    // rejected and the dialog stays open.
    belmemexName = newBelmemexNameText.getText();
    // A locally rejected name never reaches the service; the dialog stays open with both the
    // validation error and an information prompt.
    if (!validate()) {
      promptInformationDialog("info.title.incorrectBelmemexName", MessageFormat
          .format(readDialogProperty("info.message.incorrectBelmemexName"),
              belmemexName));
      return;
    }

    setCursor(SWT.CURSOR_WAIT);

    CUDClientCommunicationService communicationService = CUDClientCommunicationService
        .getInstance();
    try {
      // If either exception is thrown, changeStatus keeps its earlier value and the dialog stays
      // open after the error prompt.
      changeStatus = communicationService.changeBelmemexName(belmemexName);
    } catch (CUDNoConnectionException e) {
      promptErrorDialog("error.title.noConnection",
          "error.message.noConnection");
      return;
    } catch (CUDCommunicationException e) {
      promptErrorDialog("error.title", "error.message.common");
      return;
    }

    // EXISTS and INCORRECT return early and keep the dialog open; WAS_CORRECT shows its prompt and
    // then closes; any other status, including STATUS_OK, closes with no prompt.
    switch (changeStatus) {
    case STATUS_BELMEMEX_NAME_EXISTS:
      promptInformationDialog("info.title.belmemexNameAlreadyExists",
          MessageFormat.format(
              readDialogProperty("info.message.belmemexNameAlreadyExists"),
              belmemexName));
      return;
    case STATUS_BELMEMEX_NAME_INCORRECT:
      promptInformationDialog("info.title.incorrectBelmemexName",
          MessageFormat.format(
              readDialogProperty("info.message.incorrectBelmemexName"),
              belmemexName));
      return;
    case STATUS_BELMEMEX_NAME_WAS_CORRECT:
      promptInformationDialog("info.title.belmemexNameWasCorrect",
          "info.message.belmemexNameWasCorrect");
      break;
    }

    super.okPressed();
  }

  public String getBelmemexName() {
    return belmemexName;
  }

  public int getChangeStatus() {
    return changeStatus;
  }

}
