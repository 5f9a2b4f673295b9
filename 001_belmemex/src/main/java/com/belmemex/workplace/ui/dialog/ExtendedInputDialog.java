/*
 * Shows a modal dialog with a wrapping annotation, an optional warning panel and one
 * label-plus-text row per input label, then copies the entered texts into a map keyed by row index
 * when OK is pressed. The constructors and setters only store values. createDialogArea reads
 * inputLabels, maskedFields and the warning fields once, so they must be set before the dialog
 * opens. In strict mode createButtonBar starts the OK button disabled, and a modify listener
 * shared by every text field enables it only while every field holds text. okPressed fills the
 * result map before delegating to the superclass, so getResults reflects the last OK.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.im.impl.WarningPanel;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ExtendedInputDialog extends AbstractDialog {

    /**
     * The grid has two columns, labels in the first and text fields in the second; the annotation
     * and warning rows span both.
     */
    private static final int COLUMN_COUNT = 2;
    private static final int TOP_MARGIN = 7;
    /**
     * The annotation width hint is gap + label + gap + text = 3 + 100 + 3 + 235 = 341 pixels.
     */
    private static final int WIDTH_MARGIN_GAP = 3;
    private static final int LABEL_WIDTH = 100;
    private static final int TEXT_WIDTH = 235;

    private String title = "";
    private String annotation = "";
    private Image warningImage;
    private String warningMessage;
    /**
     * Maps an input row index to the text entered; it is written only in okPressed, so it stays
     * empty if the dialog is cancelled.
     */
    private Map<Integer, String> results = new HashMap<Integer, String>();

    private String[] inputLabels = null;
    private Label annotationLabel = null;
    private Label[] labels = null;
    private Text[] inputs = null;
    /**
     * Row indexes whose text fields are created with SWT.PASSWORD, so adding 1 masks the second
     * row; it starts as an empty set so createDialogArea's contains check has a set to query when
     * no masking is given.
     */
    private Set<Integer> maskedFields = new HashSet<Integer>();
    /**
     * When true, OK is enabled only while all inputs contain text; when false, the modify listener
     * leaves the button alone.
     */
    private boolean strict = false;

    /**
     * A null title or annotation keeps the empty-string default rather than storing null. A null
     * inputLabels array is stored as is, and then no input rows are built.
     */
    public ExtendedInputDialog(Shell shell, String title, String annotation, String[] inputLabels, boolean strict) {
        super(shell);
        if (title != null) {
            setTitle(title);
        }
        if (annotation != null) {
            setAnnotation(annotation);
        }
        setInputLabels(inputLabels);
        setStrict(strict);
    }

    /**
     * The given set replaces the default empty set and is queried by row index in
     * createDialogArea, so it must not be null.
     */
    public ExtendedInputDialog(Shell shell, String title, String annotation, String[] inputLabels, boolean strict, Set<Integer> maskedFields) {
        this(shell, title, annotation, inputLabels, strict);
        setMaskedFields(maskedFields);
    }

    /**
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(getTitle());
    }

    /**
     * Returns false at the first empty field and true when there are zero fields; it reads the
     * inputs array built in createDialogArea, so it only works after the dialog area exists.
     */
    private boolean allTextsFilled() {
        for (int i = 0; i < inputs.length; i++) {
            if (inputs[i].getText().equals("")) {
                return false;
            }
        }
        return true;
    }

    /**
     * One listener instance is attached to every text field, so each keystroke in any field
     * re-checks all fields.
     */
    ModifyListener textModifyListener = new ModifyListener() {
        @Override
        public void modifyText(ModifyEvent e) {
            if (isStrict()) {
                if (!allTextsFilled()) {
                    disableOkButton();
                } else {
                    enableOkButton();
                }
            }
        }
    };

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {

        // The area composite from the superclass is kept, and its layout is replaced with the
        // two-column grid.
        Composite composite = (Composite) super.createDialogArea(parent);

        GridLayout compositeLayout = new GridLayout(COLUMN_COUNT, false);
        compositeLayout.marginTop = TOP_MARGIN;
        composite.setLayout(compositeLayout);

        // This layout data is applied to the annotation label, and its widthHint also bounds the
        // warning text width.
        GridData data = new GridData();
        data.horizontalSpan = COLUMN_COUNT;
        data.widthHint = WIDTH_MARGIN_GAP + LABEL_WIDTH + WIDTH_MARGIN_GAP + TEXT_WIDTH;

        // The warning panel is built only when a message was set before opening; it spans both
        // columns above the annotation.
        if (warningMessage != null) {
            Composite warningComposite = new Composite(composite, SWT.NONE);
            int maxTextWidth = data.widthHint;
            warningComposite.setLayoutData(GridDataFactory.swtDefaults().grab(false, true).span(COLUMN_COUNT, 1).create());
            warningComposite.setLayout(new GridLayout());
            // Falls back to a bundled 16-pixel warning icon when no image was supplied; the
            // fallback is stored in the field, so getWarningImage returns it afterwards.
            if (warningImage == null) {
                warningImage = ImageFactory.getImage("sign_warning_16.png");
            }
            WarningPanel warningPanel = new WarningPanel(warningComposite, warningMessage, warningImage);
            // The message wraps at the dialog width minus the icon width and 8 pixels; with a
            // 16-pixel icon that is 341 - 16 - 8 = 317 pixels.
            warningPanel.setMessageWidthHint(maxTextWidth - warningImage.getBounds().width - 8);
        }

        annotationLabel = new Label(composite, SWT.WRAP);
        annotationLabel.setText(getAnnotation());
        annotationLabel.setLayoutData(data);

        // Label i is paired with text field i. A null entry still produces a row, with an empty
        // label.
        String[] labelValues = getInputLabels();
        if (labelValues != null) {
            labels = new Label[labelValues.length];
            inputs = new Text[labelValues.length];
            for (int i = 0; i < labelValues.length; i++) {

                String labelValue = labelValues[i];

                labels[i] = new Label(composite, SWT.NONE);
                if (labelValue != null) {
                    labels[i].setText(labelValue);
                }
                labels[i].setLayoutData(new GridData(SWT.FILL, -1, true, false));

                int textStyle = SWT.BORDER;
                // Row indexes are zero-based, the same keys that okPressed later writes into
                // results.
                if (getMaskedFields().contains(i)) {
                    textStyle |= SWT.PASSWORD;
                }

                inputs[i] = new Text(composite, textStyle);

                // Fields start empty, so a strict dialog keeps OK disabled until the user types
                // into every field.
                inputs[i].setText("");
                inputs[i].setLayoutData(new GridData(TEXT_WIDTH, SWT.DEFAULT));
                inputs[i].addModifyListener(textModifyListener);
            }
        }

        return composite;
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        // Builds a button bar that is centered horizontally, with margins and spacing converted
        // from dialog units so they scale with the font.
        Composite composite = new Composite(parent, SWT.NONE);
        // create a layout with spacing and margins appropriate for the font size.
        GridLayout layout = new GridLayout();
        layout.numColumns = 0; // this is incremented by createButton
        layout.makeColumnsEqualWidth = true;
        layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
        layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
        composite.setLayout(layout);
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
        composite.setLayoutData(data);
        composite.setFont(parent.getFont());

        // Add the buttons to the button bar.
        createButtonsForButtonBar(composite);

        // The OK button exists only after createButtonsForButtonBar has run, so it is disabled
        // here and not earlier; a strict dialog thus opens with OK off.
        if (isStrict()) {
            disableOkButton();
        }

        return composite;
    }

    /**
     * Both helpers compare the current state first, so the button is touched only when its enabled
     * state actually changes.
     */
    private void enableOkButton() {
        if (!getButton(IDialogConstants.OK_ID).getEnabled()) {
            getButton(IDialogConstants.OK_ID).setEnabled(true);
        }
    }

    private void disableOkButton() {
        if (getButton(IDialogConstants.OK_ID).getEnabled()) {
            getButton(IDialogConstants.OK_ID).setEnabled(false);
        }
    }

    @Override
    protected void okPressed() {
        // The null check covers a dialog with no input labels, which leaves results untouched. The
        // texts are copied before delegating, because JFace's OK handling closes the dialog and
        // disposes its widgets.
        for (int i = 0; inputs != null && i < inputs.length; i++) {
            results.put(i, inputs[i].getText());
        }
        super.okPressed();
    }

    /**
     * Returns the live map, not a copy; after OK its keys run from 0 to n-1 in input order.
     */
    public Map<Integer, String> getResults() {
        return results;
    }

    /**
     * Replacing the map before OK makes okPressed write into the new map.
     */
    public void setResults(Map<Integer, String> results) {
        this.results = results;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    /**
     * Read only while the dialog area is created, so setting it after opening has no visible
     * effect.
     */
    public void setWarningMessage(String warningMessage) {
        this.warningMessage = warningMessage;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the annotation
     */
    public String getAnnotation() {
        return annotation;
    }

    /**
     * @param annotation the annotation to set
     */
    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    /**
     * @return the inputLabels
     */
    public String[] getInputLabels() {
        return inputLabels;
    }

    /**
     * @param inputLabels the inputLabels to set
     */
    public void setInputLabels(String[] inputLabels) {
        this.inputLabels = inputLabels;
    }

    /**
     * @return the strict
     */
    public boolean isStrict() {
        return strict;
    }

    /**
     * @param strict the strict to set
     */
    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /**
     * @return the maskedFields
     */
    public Set<Integer> getMaskedFields() {
        return maskedFields;
    }

    /**
     * @param maskedFields the maskedFields to set
     */
    public void setMaskedFields(Set<Integer> maskedFields) {
        this.maskedFields = maskedFields;
    }

    /**
     * @return the warningImage
     */
    public Image getWarningImage() {
        return warningImage;
    }

    /**
     * @param warningImage the warningImage to set
     */
    public void setWarningImage(Image warningImage) {
        this.warningImage = warningImage;
    }

    /**
     * Opens a strict two-row dialog whose second row is masked, with a custom warning image and a
     * long warning text, for trying the layout by hand. The image is created here and not taken
     * from ImageFactory, so it is disposed at the end.
     */
    public static void main(String[] args) {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        shell.setLayout(new GridLayout());

        String annotationString = MessageFormat.format(DialogPropertiesHelper.getProperty("description.pattern", "WebmailContactsImportDialog"), "Xing");
        String[] variableInputLabelsNames = new String[2];
        variableInputLabelsNames[0] = DialogPropertiesHelper.getProperty("label.login", "WebmailContactsImportDialog");
        variableInputLabelsNames[1] = DialogPropertiesHelper.getProperty("label.password", "WebmailContactsImportDialog");
        String dialogTitle = DialogPropertiesHelper.getProperty("title", "WebmailContactsImportDialog");
        Set<Integer> maskedFields = new HashSet<Integer>();
        maskedFields.add(1);
        Image warningImage = new Image(display, "D:\\Work\\Vev\\Belmemex_Source\\trunk\\collanos_workplace\\icons\\important.png");
        ExtendedInputDialog dialog = new ExtendedInputDialog(shell, dialogTitle, annotationString, variableInputLabelsNames, true, maskedFields);
        dialog.setWarningImage(warningImage);
        dialog.setWarningMessage("Ahaha, mamushka, Ahaha, mamushka, Ahaha, mamushka, Ahaha, mamushka, Ahaha, mamushka, Ahaha, mamushka, Ahaha, mamushka, Ahaha, mamushka, Ahaha, mamushka, Ahaha, mamushka, Ahaha, mamushka, Ahaha, mamushka, Ahaha, mamushka, Ahaha, mamushka, Ahaha, mamushka, ");
        dialog.open();
        shell.dispose();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        warningImage.dispose();
    }

}
