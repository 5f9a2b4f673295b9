/*
 * Modal dialog that asks for an e-mail address and password so contacts can be imported from the
 * named mail service. The OK button starts disabled, and a modify listener on the address field
 * turns it on only while the address is not empty. okPressed copies both fields into plain strings
 * before the dialog closes, so callers read them through getAddress and getPassword after open
 * returns. Labels come from readDialogProperty once the properties prefix has been set in
 * configureShell.
 */
package com.belmemex.workplace.ui.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class WebmailContactsImportDialog extends AbstractDialog
{
    private static final int COLUMN_COUNT = 2;
    private static final int TOP_MARGIN = 7;
    private static final int WIDTH_MARGIN_GAP = 3;
    private static final int LABEL_WIDTH = 100;
    private static final int TEXT_WIDTH = 235;

    /**
     * Stay empty strings unless OK is pressed, so a cancelled dialog returns "" from both getters.
     */
    private String address = "";
    private String password = "";
    private String mailService = "";

    Label descriptionLabel;
    Label eMailAddressLabel;
    Text eMailAddressText;
    Label passwordLabel;
    Text passwordText;

    public WebmailContactsImportDialog(Shell parent, String mailService)
    {
        super(parent);
        this.mailService = mailService;
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        // Prefix is set before any readDialogProperty call; createDialogArea also relies on it.
        propertiesPrefix = "WebmailContactsImportDialog";
        newShell.setText(readDialogProperty("title"));
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite) super.createDialogArea(parent);
        GridLayout groupLayout = new GridLayout(COLUMN_COUNT, false);
        groupLayout.marginTop = TOP_MARGIN;
        composite.setLayout(groupLayout);

        GridData data = new GridData();
        data.horizontalSpan = COLUMN_COUNT;
        // The description spans both columns and wraps at 100 + 235 + 2 * 3 = 341 pixels, the
        // width of one label plus one text field plus the gaps.
        data.widthHint = LABEL_WIDTH + TEXT_WIDTH + 2 * WIDTH_MARGIN_GAP;

        descriptionLabel = new Label(composite, SWT.NONE | SWT.WRAP);
        descriptionLabel.setLayoutData(data);
        descriptionLabel.setText(readDialogProperty("description.start")
                + " " + mailService + ", " + readDialogProperty("description.end"));

        // The same GridData objects are reused for both label/text rows, so the two rows get
        // identical sizes.
        data = new GridData(SWT.LEFT, SWT.TOP, false, false);
        data.widthHint = LABEL_WIDTH;
        GridData textData = new GridData(TEXT_WIDTH, SWT.DEFAULT);

        eMailAddressLabel = new Label(composite, SWT.LEFT);
        eMailAddressLabel.setLayoutData(data);
        eMailAddressLabel.setText(readDialogProperty("label.address"));

        eMailAddressText = new Text(composite, SWT.BORDER);
        eMailAddressText.setLayoutData(textData);
        eMailAddressText.setText("");
        eMailAddressText.addModifyListener(addressModifyListener);

        passwordLabel = new Label(composite, SWT.LEFT);
        passwordLabel.setLayoutData(data);
        passwordLabel.setText(readDialogProperty("label.password"));

        passwordText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
        passwordText.setLayoutData(textData);
        passwordText.setText("");

        return composite;
    }

    @Override
    protected Control createButtonBar(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout groupLayout = new GridLayout();
        // Starts at zero because JFace's createButton adds one column for each button it creates.
        groupLayout.numColumns = 0;
        groupLayout.makeColumnsEqualWidth = true;
        groupLayout.marginWidth = convertHorizontalDLUsToPixels(7);
        groupLayout.marginHeight = convertVerticalDLUsToPixels(7);
        groupLayout.horizontalSpacing =
                convertHorizontalDLUsToPixels(4);
        groupLayout.verticalSpacing =
                convertVerticalDLUsToPixels(4);
        composite.setLayout(groupLayout);
        composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER));
        composite.setFont(parent.getFont());
        createButtonsForButtonBar(composite);
        // Must come after createButtonsForButtonBar; the OK button does not exist before it, so
        // getButton would return null.
        disableOkButton();
        return composite;
    }
    private void enableOkButton()
    {
        if (!getButton(IDialogConstants.OK_ID).getEnabled())
        {
            getButton(IDialogConstants.OK_ID).setEnabled(true);
        }
    }
    private void disableOkButton()
    {
        if (getButton(IDialogConstants.OK_ID).getEnabled())
        {
            getButton(IDialogConstants.OK_ID).setEnabled(false);
        }
    }

    @Override
    protected void okPressed()
    {
        // Read before super.okPressed, which closes the dialog and disposes these widgets.
        address = eMailAddressText.getText();
        password = passwordText.getText();
        super.okPressed();
    }

    /**
     * Only the address controls the OK state; an empty password is accepted.
     */
    ModifyListener addressModifyListener = new ModifyListener()
    {

        @Override
        public void modifyText(final ModifyEvent e)
        {
            if (eMailAddressText.getText().equals("") || eMailAddressText.getText() == null)
            {
                disableOkButton();
            } else
            {
                enableOkButton();
            }
        }
    };

    public String getAddress()
    {
        return address;
    }

    public String getPassword()
    {
        return password;
    }
}
