/*
 * Builds a modal form that collects an email's title, description, attachments and sender address,
 * and on OK packs them into an EmailBean that the caller reads through getEmailBean. Captions are
 * looked up by key under propertiesPrefix, which readInitProperties sets from the constructor
 * before any lookup. createDialogArea lays out a two-column grid, adds label and control rows,
 * then registers the three text fields with validators; each field re-validates on every edit, and
 * the whole set is checked again on OK. Attachments live in attachedFileNames, which maps a file
 * name to its directory and is mirrored by the List widget; OK joins each pair into a full path.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.database.Personal;
import com.belmemex.workplace.services.mail.EmailBean;
import com.belmemex.workplace.ui.validators.DefaultInputFieldValidator;
import com.belmemex.workplace.ui.validators.EmailInputFieldValidator;
import com.belmemex.workplace.ui.validators.EmptyInputFieldValidator;
import com.belmemex.workplace.ui.validators.IInputFieldValidator;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Subclasses can swap the prefix through readInitProperties and add rows or validators through the
 * protected fillDialogArea, initInputFieldValidators and addInputFieldValidator hooks.
 */
public class SendEmailDialog extends TitleAreaDialog {

  protected static final int INPUT_FIELD_STYLE = SWT.BORDER | SWT.SINGLE;
  private static final int INPUT_FIELD_MAX_LENGTH = 255;
  /**
   * Appended to the caption of each required field, so "Title" is shown as "Title*".
   */
  private static final char REQUIRED = '*';

  protected String title;
  protected String caption;
  protected String propertiesPrefix;

  private Label titleLabel;
  private String titleCaption;
  private StyledText titleField;

  private Label descriptionLabel;
  private String descriptionCaption;
  private StyledText descriptionTextArea;
  /**
   * 0x10000 is 65536 characters, the text limit for the description area.
   */
  private static final int DESCRIPTION_TEXT_LIMIT = 0x10000;

  private Label attachmentsLabel;
  private String attachmentsCaption;
  private Button attachmentsBrowseButton;
  private String attachmentsBrowseCaption;
  private Button attachmentsRemoveButton;
  private String attachmentsRemoveCaption;
  private List attachedFilesList;


  protected Label emailLabel;
  protected String emailCaption;
  protected StyledText emailField;
  
  /**
   * Keyed by bare file name, with the directory as value, so one name picked from two directories
   * keeps only the last directory; insertion order is kept and becomes the order of paths in the
   * bean.
   */
  protected Map<String, String> attachedFileNames = new LinkedHashMap<String, String>();
  protected EmailBean emailBean;
  
  /**
   * Insertion order decides which field's error is shown first when OK is pressed.
   */
  protected Map<StyledText, IInputFieldValidator> validatedInputFields = new LinkedHashMap<StyledText, IInputFieldValidator>();

  private IInputFieldValidator titleValidator;
  private IInputFieldValidator descriptionValidator;
  protected IInputFieldValidator emailValidator;
  
  public SendEmailDialog(Shell parentShell) {
    super(parentShell);
    
    // Runs from the constructor, so an override runs before the subclass's own field initializers;
    // captions must be ready before createDialogArea uses them.
    readInitProperties();
  }

  protected void readInitProperties() {
    propertiesPrefix = "SendEmailDialog";
    
    title = readDialogProperty("title");
    caption = readDialogProperty("caption");
    
    titleCaption = readDialogProperty("label.title");

    descriptionCaption = readDialogProperty("label.description");
    attachmentsCaption = readDialogProperty("label.attachments");
    attachmentsBrowseCaption = readDialogProperty("browseLabel");
    attachmentsRemoveCaption = readDialogProperty("label.remove");
    
    emailCaption = readDialogProperty("label.email");
  }

  /**
   * Fails fast with IllegalStateException when no prefix has been set yet; final so every lookup
   * goes through the prefix.
   */
  final protected String readDialogProperty(String name) {
    if (propertiesPrefix == null) {
      throw new IllegalStateException("properties prefix is not set");
    }
    return DialogPropertiesHelper.getProperty(name, propertiesPrefix);
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    
    newShell.setText(caption);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    setTitle(title);
    
    Composite dialogArea = (Composite) super.createDialogArea(parent);
    
    Composite container = new Composite(dialogArea, SWT.NONE);
    
    // Two columns: each create*Area adds a label and then its control, so labels fill the left
    // column and inputs the right, row by row.
    GridLayout containerLayout = new GridLayout(2, false);
    containerLayout.marginBottom = 10;
    containerLayout.marginTop = 10;
    containerLayout.marginLeft = 10;
    containerLayout.marginRight = 10;
    container.setLayout(containerLayout);

    fillDialogArea(container);

    return container;
  }

  protected void fillDialogArea(Composite container) {
    createTitleArea(container);
    createDescriptionArea(container);
    createAttachmentsArea(container);
    createSenderEmailArae(container);
    // Must run after the fields are created, since each validator is attached to an existing
    // widget.
    initInputFieldValidators();
  }
  
  protected void initInputFieldValidators() {
    titleValidator = new DefaultInputFieldValidator(INPUT_FIELD_MAX_LENGTH, titleCaption);
    descriptionValidator = new EmptyInputFieldValidator(descriptionCaption);
    emailValidator = new EmailInputFieldValidator(emailCaption);
    
    addInputFieldValidator(titleField, titleValidator);
    addInputFieldValidator(descriptionTextArea, descriptionValidator);
    addInputFieldValidator(emailField, emailValidator);
  }
  
  protected void addInputFieldValidator(final StyledText inputField, final IInputFieldValidator validator) {
    validatedInputFields.put(inputField, validator);

    // A valid edit clears the error message even if another field is still invalid; OK re-checks
    // every field before closing.
    inputField.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent event) {
        boolean isValid = validateInputField(inputField, validator);
        
        if (isValid) {
          showValidationError(null);
        }
      }
    });
  }
  
  protected void createTitleArea(Composite container) {
    titleLabel = createLabel(container, titleCaption, true);

    titleField = createTextArea(container, INPUT_FIELD_STYLE, INPUT_FIELD_MAX_LENGTH);
    titleField.setLayoutData(createInputFieldGridData());
  }

  protected void createDescriptionArea(Composite container) {
    descriptionLabel = createLabel(container, descriptionCaption, true);

    // The cast holds because createLabel always sets the GridData from createLabelGridData.
    GridData labelLayoutData = (GridData) descriptionLabel.getLayoutData();
    labelLayoutData.verticalAlignment = SWT.BEGINNING;

    GridData layoutData = createInputFieldGridData();
    // Overrides the 200x20 hints from createInputFieldGridData to give the description a larger
    // box.
    layoutData.widthHint = 400;
    layoutData.heightHint = 200;
    layoutData.horizontalAlignment = SWT.FILL;

    descriptionTextArea = createTextArea(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP, DESCRIPTION_TEXT_LIMIT);
    descriptionTextArea.setLayoutData(layoutData);
  }

  protected void createAttachmentsArea(Composite container) {
    attachmentsLabel = createLabel(container, attachmentsCaption);
    GridData labelLayoutData = (GridData) attachmentsLabel.getLayoutData();
    labelLayoutData.verticalAlignment = SWT.BEGINNING;
    // Spanning two rows lets the label sit beside both the button row and the file list, which
    // lands in the right column of the next row.
    labelLayoutData.verticalSpan = 2;

    GridLayout layout = new GridLayout(2, false);
    Composite attachedButtons = new Composite(container, SWT.NONE);
    attachedButtons.setLayout(layout);

    GridData browseButtonLayout = new GridData();
    browseButtonLayout.verticalAlignment = SWT.BEGINNING;
    
    attachmentsBrowseButton = createButton(attachedButtons, attachmentsBrowseCaption);
    attachmentsBrowseButton.setLayoutData(browseButtonLayout);
    attachmentsBrowseButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        // SWT.MULTI allows several files to be picked; open returns null on cancel, and
        // getFileNames returns names relative to getFilterPath.
        FileDialog attachedFileDialog = new FileDialog(getShell(), SWT.MULTI); 
        String fileName = attachedFileDialog.open();
        
        if (fileName != null) {
          String[] attachedFileNames = attachedFileDialog.getFileNames();
          String dirPath = attachedFileDialog.getFilterPath();
          
          updateAttachedFiles(attachedFileNames, dirPath);
        } 
      }
    });

    GridData removeButtonLayout = new GridData();
    removeButtonLayout.verticalAlignment = GridData.END;
    
    attachmentsRemoveButton = createButton(attachedButtons, attachmentsRemoveCaption);
    // Hidden until the first file is added by createAttachedFileCheckbox.
    attachmentsRemoveButton.setVisible(false);
    attachmentsRemoveButton.setLayoutData(removeButtonLayout);
    
    attachedFilesList = new List(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
    GridData filesListLayout = new GridData();
    filesListLayout.heightHint = 60;
    filesListLayout.widthHint = 200;
    attachedFilesList.setLayoutData(filesListLayout);
    attachedFilesList.setVisible(true);
    
    attachmentsRemoveButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        // The selected item strings are the file names used as keys in attachedFileNames.
        String[] selectedFiles = attachedFilesList.getSelection();
        removeAttachedFiles(selectedFiles);
      }
    });
  }

  protected void createSenderEmailArae(Composite container) {
    emailLabel = createLabel(container, emailCaption, true);
    // Prefills the sender field with the current account's email.
    String email = Personal.getAccount().getEmail();

    GridData emailLayoutData = createInputFieldGridData();
    emailLayoutData.horizontalSpan = 1;

    emailField = createTextArea(container, INPUT_FIELD_STYLE, INPUT_FIELD_MAX_LENGTH);
    emailField.setLayoutData(emailLayoutData);

    emailField.setText(email);
  }

  protected GridData createLabelGridData() {
    return new GridData(GridData.HORIZONTAL_ALIGN_FILL);
  }

  protected GridData createInputFieldGridData() {
    return new GridData(200, 20);
  }

  protected Label createLabel(Composite parent, String caption) {
    return createLabel(parent, caption, false);
  }

  protected Label createLabel(Composite parent, String caption, boolean required) {
    GridData layoutData = createLabelGridData();
    
    if (required) {
      // A required label gets the marker before the text is set on the widget.
      caption += REQUIRED;
    }
    
    Label label = new Label(parent, SWT.NONE);
    label.setText(caption);
    label.setLayoutData(layoutData);

    return label;
  }

  protected StyledText createTextArea(Composite parent, int style, int textLimit) {
    // SWT.BORDER is added to whatever style the caller passes.
    StyledText textArea = new StyledText(parent, style | SWT.BORDER);
    textArea.setTextLimit(textLimit);
    return textArea;
  }

  protected Button createButton(Composite parent, int style, String caption) {
    Button button = new Button(parent, style);
    button.setText(caption);
    return button;
  }
  
  protected Button createButton(Composite parent, String caption) {
    return createButton(parent, SWT.NONE, caption);
  }
  
  @Override
  protected void okPressed() {
    // Validation stops at the first invalid field, whose message is shown, and the dialog stays
    // open.
    boolean isValid = validateInputFields();
    
    if (isValid) {
      // The bean is filled before super.okPressed closes the dialog, while the widgets still hold
      // their text.
      packEmailBean();

      super.okPressed();
    }
  }

  private boolean validateInputFields() {
    for (Entry<StyledText, IInputFieldValidator> validatedField : validatedInputFields.entrySet()) {
      boolean isValid = validateInputField(validatedField.getKey(), validatedField.getValue());
      
      if (!isValid) {
        return false;
      }
    }
    
    return true;
  }

  private boolean validateInputField(StyledText inputField, IInputFieldValidator validator) {
    String errorMessage = validator.isValid(inputField.getText());
    if (errorMessage != null) {
      showValidationError(errorMessage);
      return false;
    }
    return true;
  }

  private void showValidationError(String errorMessage) {
    setMessage(errorMessage, IMessageProvider.ERROR);
  }

  /**
   * Converts the list to an array and delegates to the array overload.
   */
  protected void updateAttachedFiles(java.util.List<String> fileNames, String dirPath) {
    String[] fileNamesArray = new String[fileNames.size()];
    fileNames.toArray(fileNamesArray);
    
    updateAttachedFiles(fileNamesArray, dirPath);
  }

  protected void updateAttachedFiles(String fileName, String dirPath) {
    updateAttachedFiles(new String[] {fileName}, dirPath);
  }
  
  protected void updateAttachedFiles(String[] fileNames, String dirPath) {
    
    for (String fileName : fileNames) {
      // Holds the directory already stored for this name, or null. E.g. with "a.txt" stored under
      // "/x", adding it from "/x" is skipped, from "/y" only replaces the directory, and a new
      // name also adds a list item.
      String newDirPath = attachedFileNames.get(fileName);
      
      if ((newDirPath != null) && (newDirPath.equals(dirPath))) {
        continue;
      }
      
      attachedFileNames.put(fileName, dirPath);
      
      if (newDirPath == null) {
        createAttachedFileCheckbox(fileName);
      }
    }
    
    // Resizes the list to fit its items and then lays out the parent again so the change shows.
    updateAttachedFileArea();
    forceWindowRedrawing();
  }

  protected void removeAttachedFile(String fileName) {
    removeAttachedFiles(new String[]{fileName});
  }
  
  protected void removeAttachedFiles(java.util.List<String> fileNames) {
    String[] fileNamesArray = new String[fileNames.size()];
    fileNames.toArray(fileNamesArray);
    
    removeAttachedFiles(fileNamesArray);
  }
  
  protected void removeAttachedFiles(String[] fileNames) {
    for (String fileName : fileNames) {
      // Only names present in the list are removed, from both the widget and the map, keeping the
      // two in step; unknown names are ignored.
      if (attachedFilesList.indexOf(fileName) != -1) {
        attachedFilesList.remove(fileName);
        attachedFileNames.remove(fileName);
      }
    }
    
    // Hides the remove button once nothing is attached, the reverse of createAttachedFileCheckbox.
    if (attachedFilesList.getItemCount() == 0) {
      attachmentsRemoveButton.setVisible(false);
    }
  }
  
  /**
   * Adds the name to the list widget and makes the remove button visible if it was hidden.
   */
  private void createAttachedFileCheckbox(String itemName) {
    if (!attachmentsRemoveButton.isVisible()) {
      attachmentsRemoveButton.setVisible(true);
    }
    
    attachedFilesList.add(itemName);
  }
  
  private void updateAttachedFileArea() {
    Point listsize = attachedFilesList.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    attachedFilesList.setSize(listsize);
  }
  
  protected void forceWindowRedrawing() {
    attachedFilesList.getParent().redraw();
    // layout(true, true) recomputes sizes for all descendants, not only the direct children.
    attachedFilesList.getParent().layout(true, true); 
  }

  /**
   * Null until OK has been pressed with all fields valid.
   */
  public EmailBean getEmailBean() {
    return emailBean;
  }

  protected void packEmailBean() {
    emailBean = new EmailBean();
    emailBean.setTitle(titleField.getText());
    emailBean.setDescription(descriptionTextArea.getText());
    emailBean.setAttachedFiles(getAttachedPathFileNames());
    emailBean.setSender(emailField.getText());
  }

  private java.util.List<String> getAttachedPathFileNames() {
    java.util.List<String> attachedPathFileNames = new LinkedList<>();
    
    for (Entry<String, String> entryFileName : attachedFileNames.entrySet()) {
      // E.g. directory "/tmp" and name "a.txt" give "/tmp/a.txt" where the separator is "/".
      attachedPathFileNames.add(entryFileName.getValue() + File.separator + entryFileName.getKey());
    }
    
    return attachedPathFileNames;
  }
}
