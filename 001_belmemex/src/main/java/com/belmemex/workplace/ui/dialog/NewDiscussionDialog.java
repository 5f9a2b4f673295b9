/*
 * Asks for the name of a new discussion in a title-area dialog. The caption, image, title,
 * description, label and error text are all read from DialogPropertiesHelper under the
 * "new.discussion" key. Each edit of the name field re-runs validation, which switches the banner
 * between the description and an error and enables or disables OK. Pressing OK validates once more
 * and only then stores the typed name for getValue.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewDiscussionDialog extends TitleAreaDialog {

    private String name;

    private Image titleImage;
    private String title;
    private String titleMessage;
    /**
     * Read during field initialisation, before the constructor body runs, and applied to the
     * window in configureShell.
     */
    private String caption = DialogPropertiesHelper.getProperty("caption",
            "new.discussion");

    private Text nameText;
    private Button okButton;

    public NewDiscussionDialog(Shell shell) {
        super(shell);
        // Loads the title texts and image in the constructor so they are ready when
        // createDialogArea runs on open.
        readInitProperties();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(caption);
    }

    private void readInitProperties() {
        titleImage = ImageFactory.getImage(DialogPropertiesHelper.getProperty(
                "image", "new.discussion"));
        title = DialogPropertiesHelper.getProperty("title",
                "new.discussion");
        titleMessage = DialogPropertiesHelper.getProperty("description",
                "new.discussion");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The banner texts and image are set before the standard dialog area is built beneath
        // them.
        setTitleImage(titleImage);
        setTitle(title);
        setMessage(titleMessage, IMessageProvider.NONE);

        Composite parentComp = (Composite)super.createDialogArea(parent);

        Composite composite = new Composite(parentComp, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        composite.setFont(parentComp.getFont());

        GridLayout gridLayout = new GridLayout();
        gridLayout.horizontalSpacing = 20;
        gridLayout.verticalSpacing = 5;
        gridLayout.marginWidth = 12;
        gridLayout.marginHeight = 5;
        gridLayout.numColumns = 2;
        composite.setLayout(gridLayout);

        // An empty label spanning both columns serves as a spacer row above the name row.
        Label label = new Label(composite, SWT.NONE);
        GridData gridData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
        gridData.horizontalSpan = 2;
        label.setLayoutData(gridData);

        gridData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END);
        label = new Label(composite, SWT.NONE);
        label.setLayoutData(gridData);
        label.setText(DialogPropertiesHelper.getProperty("name",
                "new.discussion"));

        nameText = new Text(composite, SWT.BORDER);
        nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_END));
        // At most 255 characters can be typed.
        nameText.setTextLimit(255);
        nameText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                onModifyName(e);
            }
        });
        nameText.setFocus();

        // fillet label
        new Label(composite, SWT.NONE);
        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parentComp) {
        // Keeps a reference to OK for validate. OK starts enabled even though the field is empty,
        // because validation only runs after an edit or on OK.
        okButton = createButton(parentComp, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true);
        createButton(parentComp, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    private void onModifyName(ModifyEvent e) {
        validate();
    }

    private void validate() {
        String m = validateName();
        if (m != null) {
            setMessage(m, IMessageProvider.ERROR);
        } else {
            setMessage(titleMessage, IMessageProvider.NONE);
        }
        // OK is enabled exactly when validateName reports no error.
        okButton.setEnabled((m == null) ? true : false);
    }

    private String validateName() {
        // Trims before checking, so a name of only spaces, such as "   ", counts as empty. The
        // stored value at okPressed is still untrimmed.
        if (nameText.getText().trim().length() == 0) {
            return DialogPropertiesHelper.getProperty("nameIsEmptyError",
                    "new.discussion");
        }

        return null;
    }

    @Override
    protected void okPressed() {
        // Validates again because OK may be pressed before any edit has run validate. The dialog
        // closes only if the name passes.
        validate();
        if (okButton.isEnabled()) {
            name = nameText.getText();
            super.okPressed();
        }
    }

    /**
     * Returns null unless the dialog was closed through an accepted OK.
     */
    public String getValue() {
        return name;
    }
}
