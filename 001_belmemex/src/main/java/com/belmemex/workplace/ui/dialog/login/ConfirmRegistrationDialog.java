/*
 * Asks the user for the confirmation code of a pending registration and sends it with the stored
 * user name to the CUD communication service. The outcome becomes the dialog's return code as a
 * ConfirmRegistrationStatus value, which the caller receives from open(). A rejected code leaves
 * the dialog open, shows a warning and puts focus back in the field. Connection and communication
 * errors close the dialog with their own status, and Cancel closes it with FAILURE.
 */
package com.belmemex.workplace.ui.dialog.login;

import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.exceptions.CUDInvalidCfmCodeException;
import com.belmemex.services.cud.exceptions.CUDNoConnectionException;
import com.belmemex.workplace.login.ConfirmRegistrationStatus;
import com.belmemex.workplace.ui.dialog.AbstractDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog used to confirm user's registration - enter confirmation code
 * 
 */
public class ConfirmRegistrationDialog extends AbstractDialog {
  private static final int AREA_WIDTH = 380;
  private static final int MARGIN_GAP = 7;
  /**
   * The empty default is replaced by the constructor argument before any code is sent.
   */
  private String mUserName = "";
  private Label titleLabel;
  private Label confirmationLabel;
  private Text confirmationText;

  public ConfirmRegistrationDialog(String userName, Shell parentShell) {
    super(parentShell);
    mUserName = userName;
    propertiesPrefix = "ConfirmRegistrationDialog";
  }

  /**
   * 
   * @param newShell
   * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
   */
  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(readDialogProperty("title"));
  }

  /**
   * 
   * @param parent
   * @return Control
   * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite container = (Composite) super.createDialogArea(parent);
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    container.setLayout(gridLayout);

    GridData rd = new GridData();
    rd.horizontalAlignment = SWT.LEFT;
    rd.horizontalSpan = 2;
    rd.verticalIndent = 2;
    // With SWT.WRAP on the title label, this width hint makes long title text wrap at AREA_WIDTH
    // pixels instead of widening the dialog.
    rd.widthHint = AREA_WIDTH;

    rd.verticalIndent = 5;
    rd.verticalAlignment = SWT.TOP;

    String prop = readDialogProperty("label.confirmation.title");
    titleLabel = new Label(container, SWT.WRAP);
    titleLabel.setText(prop);
    titleLabel.setLayoutData(rd);

    GridData gridData = new GridData();
    gridData.horizontalAlignment = SWT.LEFT;
    gridData.horizontalSpan = 1;

    prop = readDialogProperty("label.confirmation.code") + ":";
    confirmationLabel = new Label(container, SWT.NONE);
    confirmationLabel.setText(prop);
    confirmationLabel.setLayoutData(gridData);

    gridData = new GridData();
    gridData.horizontalAlignment = SWT.LEFT;
    gridData.horizontalSpan = 1;
    // The field takes the row width left over after the label and a small gap. A 100 px label
    // gives 380 - 100 - 7 = 273 px, so label and field together span about AREA_WIDTH.
    gridData.widthHint = AREA_WIDTH - confirmationLabel.computeSize(
        SWT.DEFAULT, SWT.DEFAULT).x
        - MARGIN_GAP;

    confirmationText = new Text(container, SWT.BORDER | SWT.SINGLE);
    confirmationText.setText("");
    // Input is capped at 30 characters.
    confirmationText.setTextLimit(30);
    confirmationText.setLayoutData(gridData);

    return container;
  }

  /**
   * 
   * @see org.eclipse.jface.dialogs.Dialog#okPressed()
   */
  @Override
  protected void okPressed() {
    setCursor(SWT.CURSOR_WAIT);
    CUDClientCommunicationService cudClientService = CUDClientCommunicationService
        .getInstance();
    // The code is sent exactly as typed; this dialog does no trimming and no empty check.
    String code = confirmationText.getText();
    try {

      cudClientService.confirmRegistration(mUserName, code);
      // Reached only if confirmRegistration returns without throwing, so SUCCESS is never set for
      // a failed confirmation.
      setReturnCode(ConfirmRegistrationStatus.SUCCESS.getValue());
      close();

    } catch (CUDInvalidCfmCodeException e) {
      // The return code is not changed here, so the user can correct the code and press OK again.
      promptWarningDialog("failure.title", "failure.message");
      confirmationText.setFocus();
    } catch (CUDNoConnectionException e) {
      setReturnCode(ConfirmRegistrationStatus.NO_CONNECTION.getValue());
      close();
    } catch (CUDCommunicationException e) {
      setReturnCode(ConfirmRegistrationStatus.COMMUNICATION_PROBLEM.getValue());
      close();
    }
  }

  /**
   * 
   * @see org.eclipse.jface.dialogs.Dialog#cancelPressed()
   */
  @Override
  protected void cancelPressed() {
    // Cancel reports FAILURE as a ConfirmRegistrationStatus value rather than the standard cancel
    // code, so callers only need to handle that one set of values.
    setReturnCode(ConfirmRegistrationStatus.FAILURE.getValue());
    close();
  }
}
