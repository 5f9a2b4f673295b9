package com.belmemex.forms.swt;

import com.belmemex.forms.IModifyDataListener;
import com.belmemex.forms.IUIFormChangeListener;
import com.belmemex.forms.UIComponent;
import com.belmemex.forms.UIForm;
import com.belmemex.forms.UITab;
import com.belmemex.forms.UITextArea;
import com.belmemex.forms.swt.util.ByteImageDescriptor;
import com.belmemex.forms.swt.util.OverlayImageDescriptor;
import com.belmemex.objectmanager.TaskUtils;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IImageDescriptor;
import com.belmemex.repository.runtime.ILanguageDescriptor;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.util.DialogPropertiesHelper;
import com.belmemex.workplace.util.StyledTextSerializationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that shows a UIForm, follows its save, cancel, show and close events, and tracks value
 * changes for the title and buttons.
 */
public class SWTForm extends TitleAreaDialog implements IUIFormChangeListener,
		IModifyDataListener {

	private final static String SUBTITLE_ATTRIBUTE_NAME = "subtitle";

	protected List<SWTComponent> controls = new ArrayList<SWTComponent>();

	protected UIForm form;

	private Image image;
	private Image titelImage;

	private boolean isModified = false;

	private Button btnOK;
	private Button btnCancel;
	private Button buttonSave;
	private final static String SAVE_LABEL = SWTStringResource.getMessage("SaveButton.text");
	private final static int SAVE_ID = 25;
	private Button buttonNew;
	private final static String NEW_LABEL = SWTStringResource.getMessage("NewButton.text");
	private final static int NEW_ID = 26;

	private Button leftButton;
	private Button rightButton;
	private Button firstButton;
	private Button lastButton;

	private MessageDialog dialog;

	private SWTComponent mFirstComponent;
	
	private HashMap<UIComponent, SWTComponent> styledTextAreas = new HashMap<UIComponent, SWTComponent>();

	/**
	 * @param parentShell
	 * @param form
	 */
	public SWTForm(Shell parentShell, UIForm form) {
		this(parentShell, form, false);
	}

	/**
	 * @param parentShell
	 * @param form
	 * @param modal
	 */
	public SWTForm(Shell parentShell, UIForm form, boolean modal) {
		super(parentShell);
		if (form != null) {
			// The form supplies the shell style. Without a form the dialog is application modal.
			setShellStyle(SWT.DIALOG_TRIM | form.getFormDataController().getFormStyle());
		}else {
			setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL );
		}
		// With modal true, open() returns only after the window is closed.
		setBlockOnOpen(modal);
		this.form = form;
		if (form != null) {
			this.form.addFormChangeListener(this);
			this.form.addModifyDataListener(this);
		}
	}


	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		//check if the current object is new, e.g. not yet persistent.  
		if (!form.getIcebergObject().isPersistent()) {
			ILanguageDescriptor languageDescriptor = form.getLanguageDescriptor();
			setTitle(SWTStringResource.getMessage("createnew.title",	new String[] {form.getIcebergObject().getClassDescriptor().getCaption(languageDescriptor)}));
			IAttributeDescriptor attributeDescriptor = form.getIcebergObject().getClassDescriptor().getAttributeDescriptor(SUBTITLE_ATTRIBUTE_NAME);
			if (attributeDescriptor != null) {
				setMessage(attributeDescriptor.getCaption(languageDescriptor),	IMessageProvider.INFORMATION);
			}

		} else {
			ILanguageDescriptor languageDescriptor = form.getLanguageDescriptor();
			setTitle(SWTStringResource.getMessage("edit.title",	new String[] { form.getIcebergObject().getClassDescriptor().getCaption(languageDescriptor) }));
		}
		if(form.getName().equals("EditTaskForm") && 
				(TaskUtils.compareModelVersion(form.getIcebergObject())<=0)){
			new SWTTaskFormMediator(this);
		}
		return contents;
	}

	/**
	 * Behaviour of the UIForm for some case of using e.g. child classes.
	 */
	@Override
	public void afterCancelHandle() {
		// Confirmation is skipped because the form has already handled the cancel, so unsaved
		// changes are not saved.
		close(true,false);
	}

	/**
	 * Behaviour of the UIForm for some case of using e.g. child classes
	 */
	@Override
	public void afterSaveHandle() {
		// The flag is reset before the updates so the "*" leaves the title and Save is disabled.
		isModified = false;
		updateTitel();
		updateButtonBar();
		updateNavigationBar();
	}

	/**
	 * Behaviour of the UIForm for some case of using e.g. child classes
	 */
	@Override
	public void afterShowHandle() {
		//1. open the form automatically
		if (getShell() == null) {
			create();
		}
		// Permissions are applied after create() because the Save and New buttons and dialogArea
		// exist only once the contents are created.
		applyPermissions();
		open();
		
		//2. set focus to the first control
		Control control = mFirstComponent.getControl();
		if (control != null && !control.isDisposed()) {
			control.setFocus();
		}
	
	}

	/**
	 * Behaviour of the UIForm for some case of using e.g. child classes
	 */
	@Override
	public void beforeCancelHandle() {
	}

	/**
	 * Behaviour of the UIForm for some case of using e.g. child classes
	 */
	@Override
	public void beforeSaveHandle() {
		
		//write the text including all StyleRanges serialized into the text area values
		Iterator iterator = this.form.getControls();
		while (iterator.hasNext()) {
			Object controlObj = iterator.next();
			if (controlObj instanceof UITextArea
					&& this.styledTextAreas.containsKey(controlObj)) {
				// Only areas whose value is not null get serialized. A null value stays null even
				// when the widget holds text.
				StyleRange[] styleRanges =((SWTTextArea)styledTextAreas.get(controlObj)).getStyledRanges() ;
				StyledText styledText = ((StyledText) ((SWTTextArea)styledTextAreas.get(controlObj)).getControl());
				// With no StyledText widget the text is serialized as an empty string with the
				// ranges.
				String content = styledText == null ? "" : styledText.getText(); 
				if(((UITextArea) controlObj).getValue() != null) {
					String serializedStyledText = StyledTextSerializationHelper.serializeStyledText(content, styleRanges);
					((UITextArea) controlObj).setValue(serializedStyledText);
				}
            }
		}
	}

	/**
	 * Behaviour of the UIForm for some case of using e.g. child classes
	 */
	@Override
	public void beforeShowHandle() {
		//nothing to do before show
	}

	public void beforeCloseHandle() {
	}

	//	Behaviour of the UIForm for some case of using e.g. child classes
	public void afterCloseHandle() {
		close();

	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#close()
	 */
	public boolean close() {
		// Without confirmation dialog: canReload(false) saves pending changes in form state 0
		// without asking, and refuses to close if that save leaves the form in an error state.
		return close(false, false);
	}

	//Dispose all resources for the UIForm for some case of using e.g. child classes
	public boolean close(boolean skipConfirmation, boolean modal) {
		boolean isClosed = false;
		boolean canReload = true;
		if (!skipConfirmation) {
			canReload = canReload(modal);
		}
		if (canReload) {
			form.removeFormChangeListener(this);
			isClosed = super.close();
			//the data controller is disposed even if isClosed is false
			this.form.getFormDataController().dispose();
			// Images are disposed only after the shell really closed, since widgets still on
			// screen may draw them.
			if (isClosed && image != null && !image.isDisposed()) {
				image.dispose();
			}
			if (isClosed && this.titelImage  != null && !titelImage .isDisposed()) {
				this.titelImage .dispose();
			}
			if (isClosed && dialog != null && dialog.getShell() != null
					&& !dialog.getShell().isDisposed()) {
				// Also closes a Yes/No/Cancel question from openConfirmation if it is still open.
				dialog.close();
			}
		}
		return isClosed;
	}

	//create a navigation bar with the navigation buttons
	protected Composite createNavigationBar(Composite parent) {

		// create composite to place the navigation on it
		Composite navigationComposite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;

		navigationComposite.setLayout(layout);
		navigationComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		navigationComposite.setFont(parent.getFont());
		// create composite to place the navigation button on it
		Composite buttonBarComposite = new Composite(navigationComposite,SWT.NONE);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 4;
		gridLayout.makeColumnsEqualWidth = true;
		gridLayout.marginWidth = 12;
		gridLayout.marginHeight = 12;
		gridLayout.horizontalSpacing = 2;
		gridLayout.verticalSpacing = convertVerticalDLUsToPixels(4);

		buttonBarComposite.setLayout(gridLayout);
		buttonBarComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER));
		buttonBarComposite.setFont(parent.getFont());

		// Add the buttons to the button bar.
		createButtonsForNavigationBar(buttonBarComposite);
		return buttonBarComposite;
	}

	/**
	 * Opens the confirmation dialog.
	 * @param shell
	 * @param title
	 * @param message
	 * @return the index of the pressed button
	 */
	private int openConfirmation(Shell shell, String title, String message) {

		this.dialog = new MessageDialog(shell, title, null,
				message,
				MessageDialog.QUESTION, new String[] {
				IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL,
				IDialogConstants.CANCEL_LABEL }, 0);
		// Button indexes: 0 Yes, 1 No, 2 Cancel. Callers treat every result except 0 and 2 as No,
		// so the form goes on without saving.
		return this.dialog.open();
	}

	//open a confirmation dialog
	public void confirmedClose() {
		// State 0 is the normal state. In any other state the form shows message3 and closes
		// without saving.
		if (form.getFormState() == UIForm.FORM_NORMAL_STATE) {
			if (isModified	|| form.getIcebergObject().isChanged()) {
				boolean result = MessageDialog.openQuestion(this.getShell(),
						SWTStringResource.getMessage("SWTForm.confirmation.title"),
						SWTStringResource.getMessage("SWTForm.confirmation.message1"));
				if (result) {
					this.form.save();
				}
			}
		} else {
			MessageDialog.openInformation(this.getShell(), SWTStringResource.getMessage("SWTForm.confirmation.title"), SWTStringResource.getMessage("SWTForm.confirmation.message3"));
		}
		// The form closes whatever the answer and whether or not the save worked.
		close(true,false);
	}

	//open a confirmation dialog and decide if the form can be reloaded
	public boolean canReload(boolean modal) {
		boolean result = true;
		if (form.getFormState() == UIForm.FORM_NORMAL_STATE) {
			if (isModified || form.getIcebergObject().isChanged()) {
				int openConfirmation = -1;
				if (modal) {
					openConfirmation = openConfirmation(this.getShell(),
							SWTStringResource.getMessage("SWTForm.confirmation.title"),
							SWTStringResource.getMessage("SWTForm.confirmation.message1"));
				} else {
					// Non-modal callers get no question; 0 means "save", so changes are saved
					// silently before the close or reload goes ahead.
					openConfirmation = 0;
				}
				//YES, or no confirmation asked
				if (openConfirmation == 0) { //YES
					this.form.save();
					//handle a case that this form might be already in the error mode
					if (form.getFormState() != UIForm.FORM_NORMAL_STATE) {
						//1. check if the error message exists
						if (form.getMessage() != null	&& !form.getMessage().equals("")) {
							//show the error message
							setMessage(form.getMessage(), IMessageProvider.ERROR);
							//set the state of form back to normal
							form.setFormState(UIForm.FORM_NORMAL_STATE);
						}
						// A reload is refused after a failed save even without a message. The
						// state goes back to 0 only when a message was shown.
						result = false;
					}
				} else if (openConfirmation == 2) { //CANCEL
					result = false;
				}
			}
		} else {
			boolean openQuestion = MessageDialog.openQuestion(this.getShell(),
					SWTStringResource.getMessage("SWTForm.confirmation.title"), 
					SWTStringResource.getMessage("SWTForm.confirmation.message2"));
			// In an error state the user is asked whether to give up the pending data. No keeps
			// the form open.
			if (!openQuestion) {
				result=false;
			}
		}
		return result;
	}
	//create the navigation buttons
	protected void createButtonsForNavigationBar(Composite parent) {
		// The navigation ids 100 to 103 stay apart from OK, CANCEL, SAVE_ID 25 and NEW_ID 26.
		int id = 100; // ...reservierter Bereich
		this.firstButton = createButton(parent, id++, "|<", false); //$NON-NLS-1$
		setNavigationButtonLayoutData(this.firstButton);
		this.firstButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing to do here
			}

			public void widgetSelected(SelectionEvent e) {

				form.getFormDataController().selectObject(form.getFormDataController().getObject(0));
			}

		});
		this.leftButton = createButton(parent, id++, "<", false); //$NON-NLS-1$
		setNavigationButtonLayoutData(this.leftButton);
		this.leftButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing to do here
			}

			public void widgetSelected(SelectionEvent e) {
				// An index of 0, or -1 when the current object is not in the list, leaves the
				// selection as it is.
				if (form.getFormDataController().getObjectIndex(form.getFormDataController().getCurrentObject()) > 0) {
					form.getFormDataController().selectObject(form.getFormDataController().getObject(form.getFormDataController().getObjectIndex(form.getFormDataController().getCurrentObject())-1));
				}
			}
		});
		this.rightButton = createButton(parent, id++, ">", false); //$NON-NLS-1$
		setNavigationButtonLayoutData(this.rightButton);
		this.rightButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing to do here
			}

			public void widgetSelected(SelectionEvent e) {
				// Moves only while a next object exists. With 5 objects, index 3 goes to 4, and
				// index 4 stays.
				if (form.getFormDataController().getObjectsCount() - 1 > form.getFormDataController().getObjectIndex( form.getFormDataController().getCurrentObject())) {
					form.getFormDataController().selectObject(form.getFormDataController().getObject(form.getFormDataController().getObjectIndex(form.getFormDataController().getCurrentObject()) + 1));
				}
			}

		});
		this.lastButton = createButton(parent, id++, ">|", false); //$NON-NLS-1$
		setNavigationButtonLayoutData(this.lastButton);
		this.lastButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing to do here
			}

			public void widgetSelected(SelectionEvent e) {
				form.getFormDataController().selectObject(form.getFormDataController().getObject(form.getFormDataController().getObjectsCount() - 1));
			}
		});

	}

	/**
	 * Create a button bar
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createButtonBar(Composite parent) {
		// only if the form has a button bar
		if (form  !=null && form.hasButtonBar()) {
			Composite composite = new Composite(parent, SWT.NONE);

			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			layout.horizontalSpacing = 0;
			layout.verticalSpacing = 0;

			composite.setLayout(layout);
			composite.setLayoutData(new GridData(	GridData.HORIZONTAL_ALIGN_END	| GridData.VERTICAL_ALIGN_CENTER));
			composite.setFont(parent.getFont());

			Composite buttonBarComposite = new Composite(composite, SWT.NONE);

			GridLayout gridLayout = new GridLayout();
			// Dialog.createButton adds one column for each button it creates, so starting at 0
			// puts all buttons of this bar in one row.
			gridLayout.numColumns = 0;
			gridLayout.makeColumnsEqualWidth = true;

			buttonBarComposite.setLayout(gridLayout);
			buttonBarComposite.setLayoutData(new GridData(	GridData.HORIZONTAL_ALIGN_END	| GridData.VERTICAL_ALIGN_CENTER));
			buttonBarComposite.setFont(parent.getFont());

			// Add the buttons to the button bar.
			createButtonsForNavigationBar(buttonBarComposite);

			return createButtonBarEx(composite);
		}
		return null;
	}
	
	
	/**
	 * 
	 * Create button bar including save and cancel button
	 * 
	 * @param parent the parent composite
	 */
	private Control createButtonBarEx(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.numColumns = 0;
		layout.makeColumnsEqualWidth = true;

		composite.setLayout(layout);
		composite.setLayoutData(new GridData(	GridData.HORIZONTAL_ALIGN_END	| GridData.VERTICAL_ALIGN_CENTER));
		composite.setFont(parent.getFont());

		// Add the buttons to the button bar.
		createButtonsForButtonBar(composite);

		return composite;
	}
	/**
	 * 
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		if (form != null && form.hasButtonBar()) {

			this.buttonNew = createButton(parent, NEW_ID, NEW_LABEL, false);
			this.buttonNew.setToolTipText(SWTStringResource.getMessage("NewButton.toolTip"));
			this.buttonNew.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
					// nothing to do here
				}

				public void widgetSelected(SelectionEvent e) {
					// Asks Yes/No/Cancel first. Cancel or a failed save leaves the current object
					// in place.
					if (canReload(true)) {
						//create a new object for the form
						form.createNew();
						form.show();
						//we have new domain data object and so we have to inform all controls about it. 
						//eg. reset the values for the controls
						for (SWTComponent control : controls) {
							control.updateValue();
						}
						// reload runs after the controls take the new values, so the modified flag
						// and message are cleared last.
						reload();
						// New stays off until the new object is persisted. updateButtonBar also
						// enables it only for persistent objects.
						buttonNew.setEnabled(false);
					}
				}
			});

			this.btnOK = createButton(parent, IDialogConstants.OK_ID,IDialogConstants.OK_LABEL, true);
			this.btnOK.setToolTipText(IDialogConstants.OK_LABEL);
			this.btnOK.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
					// nothing to do here
				}

				public void widgetSelected(SelectionEvent e) {
					form.close();
				}
			});

			this.btnCancel = createButton(parent, IDialogConstants.CANCEL_ID,IDialogConstants.CANCEL_LABEL, false);
			this.btnCancel.setToolTipText(IDialogConstants.CANCEL_LABEL);
			this.btnCancel.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
					// nothing to do here
				}

				public void widgetSelected(SelectionEvent e) {
					form.cancel();
				}
			});
			this.buttonSave = createButton(parent, SAVE_ID, SAVE_LABEL, false);
			this.buttonSave.setToolTipText(SWTStringResource.getMessage("SaveButton.toolTip"));
			this.buttonSave.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
					// nothing to do here
				}

				public void widgetSelected(SelectionEvent e) {
					form.save();
					// Focus goes back to OK after saving.
					btnOK.setFocus();
				}
			});
			//enable save if the element isn't already persistent
		    this.buttonSave.setEnabled(!form.getIcebergObject().isPersistent());
		}
        //check the behaviour for the new and save button
		updateButtonBar();
		updateNavigationBar();
	}

	//handle a close event e.g. close the shell of the form
	protected void handleShellCloseEvent() {
		// The window close box skips confirmation, so unsaved changes are dropped without a
		// question.
		setReturnCode(CANCEL);
		close(true,false);
	}

	//behaviour after pressing the cancel button
	protected void cancelPressed() {
		// This only sets the return code. Closing goes through form.cancel() and form.close() in
		// the button listeners.
		setReturnCode(CANCEL);
	}

	//behaviour after pressing the OK button
	protected void okPressed() {
		setReturnCode(OK);
	}

	//create UI controls for this form
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		FormLayout formLayout = new FormLayout();
		formLayout.marginHeight = 5;
		formLayout.marginWidth = 5;
		formLayout.spacing = 5;
		composite.setLayout(formLayout);

		if (form != null) {	// create all controls defined in the UIForm
			List<UIComponent> children = new ArrayList<UIComponent> (form.getChildrenCollection());
			if (children != null) {
				boolean hasTabControl = false;
				SWTComponent tabFolder = null;
				// Controls are created in ascending tabOrder, which also fixes which control is
				// first.
				Collections.sort(children, new UIControlComparator(new String[] { "tabOrder" }, UIControlComparator.SORT_DIRECTION_ASC));
				for (UIComponent control : children) {
					SWTComponent swtControl = SWTComponentFactory.createControl(composite, control);
					this.controls.add(swtControl);
					if ((control) instanceof UITextArea ) {
						this.styledTextAreas.put(control, swtControl);
					}
					if (control instanceof UITab) {
						hasTabControl = true;
						tabFolder = swtControl;
					}
				}
				mFirstComponent = this.controls.get(0);
				if (hasTabControl) {
					// The cast assumes the control created for the tab is the tab folder. The map
					// is replaced, not merged, so on save only the text areas inside the tab
					// folder get serialized.
					HashMap<UIComponent, SWTComponent> styledTextAreasFromTabFolder =
						((SWTTabFolder) tabFolder).getStyledTextAreas();
					this.styledTextAreas = styledTextAreasFromTabFolder;
				}
			}
		}

		// The dialog area asks for the form's size; Dialog.getInitialSize fits the shell around it
		// with the title area, the button bar and the window trim.
		GridData areaData = new GridData(GridData.FILL_BOTH);
		if (form != null) {
			areaData.widthHint = form.getWidth();
			areaData.heightHint = form.getHeight();
		}
		composite.setLayoutData(areaData);
		updateTitel();
		composite.setFont(parent.getFont());

		//errors while loading the images are ignored
		if (form != null && form.getFormDescriptor() != null) {
			try {
				Image img = ImageFactory.getImageDescriptor(DialogPropertiesHelper.getProperty("image", "newobject")).createImage();
				if ((img != null)) {
					image = img;
				}
			} catch (Exception e2) {
				// ignore, no shell image
			}
			try {
				IImageDescriptor iconImage = null;
				// New objects prefer the add icon and fall back to getIcon32. A missing descriptor
				// ends in the catch below, leaving no title image.
				if (!form .getIcebergObject().isPersistent()) {
					iconImage = form.getFormDescriptor()
					.getClassDescriptor().getIcon_add();
				}
				if (iconImage == null) {
					iconImage = form.getFormDescriptor()
					.getClassDescriptor().getIcon32();
				}
				if ((iconImage.getImage() != null) && (iconImage.getImage().length > 0)) {
					this.titelImage  = new ByteImageDescriptor(iconImage.getImage()).createImage();
				}	

			} catch (Exception e2) {
				// ignore, no title image
			}
		}
		if (image != null) {
			this.getShell().setImage(image);
		}
		if (this.titelImage  != null) {
			Image dialogTitleBannerImage = JFaceResources.getImage("dialog_title_banner_image");
			Image overlay = new OverlayImageDescriptor(dialogTitleBannerImage, this.titelImage).createImage();
			// The overlay replaces the raw icon, which is no longer needed. The overlay is
			// disposed in close().
			this.titelImage .dispose();
			this.titelImage  = overlay;
			setTitleImage(this.titelImage );
		}
		composite.setFocus();
		return composite;
	}

	public void modifyValue(UIComponent control) {
		//remove a message
		setMessage(null, IMessageProvider.NONE);
		isModified = true;
		updateTitel();
		updateButtonBar();
		updateNavigationBar();
	}

	//update the shell title with the content of the current object
	protected void updateTitel() {
		String titel = "";
		if ((form != null) && (form  .getIcebergObject() != null)) {
			if (form  .getIcebergObject().isPersistent()) {
				String name = form  .getIcebergObject().toString();
				// A persistent object with a blank name is shown as "Untitled - caption".
				if ((name == null) || (name.equals(""))) {
					name = SWTStringResource.getMessage("Untitled.text");
				}
				titel = name + " - "+ form  .getIcebergObject().getClassDescriptor().getCaption(form  .getLanguageDescriptor());
			} else {
				titel = SWTStringResource.getMessage("createnew.text", new String[] { form
						.getIcebergObject().getClassDescriptor().getCaption(form.getLanguageDescriptor()) });
			}
		} else {
			titel = form.getCaption().getCaption();
		}
		if (isModified) {
			// A trailing "*" marks unsaved changes until save or reload clears isModified.
			titel += "*";
		}
		getShell().setText(titel);
	}

	public void invalidValue(UIComponent control, String comment) {
		//show a comment message
		setMessage(comment, IMessageProvider.ERROR);
		// An invalid value also counts as a change, so the title gets "*".
		isModified = true;
		updateTitel();
		updateButtonBar();
		updateNavigationBar();
	}

	public void updateButtonBar() {
		if ((form  !=null) && form.hasButtonBar()) {
			if (form  .getFormState() == UIForm.FORM_NORMAL_STATE) {
				if (this.buttonSave != null) {
					// Save is enabled only in state 0 with changes. In any other state it is
					// always off.
					this.buttonSave.setEnabled(this.isModified);
				}
			} else {
				if (this.buttonSave != null) {
					this.buttonSave.setEnabled(false);
				}
			}
			if (this.buttonNew != null) {
				// New requires that the controller allows creation and that the current object is
				// already persisted.
				this.buttonNew.setEnabled(form.getFormDataController().canCreateNew() && form.getFormDataController().getCurrentObject().isPersistent());
			}
		}
	}

	private void setEnabledNavigationBar(boolean enabled) {
		if (this.firstButton != null && this.leftButton != null
				&& this.rightButton != null && this.lastButton != null
				&& this.buttonNew != null) {
			this.firstButton.setEnabled(enabled);
			this.leftButton.setEnabled(enabled);
			this.rightButton.setEnabled(enabled);
			this.lastButton.setEnabled(enabled);
		}
	}

	private void setVisibleNavigationBar(boolean visible) {
		if (this.firstButton != null && this.leftButton != null
				&& this.rightButton != null && this.lastButton != null
				&& this.buttonNew != null) {
			this.firstButton.setVisible(visible);
			this.leftButton.setVisible(visible);
			this.rightButton.setVisible(visible);
			this.lastButton.setVisible(visible);
			this.buttonNew.setVisible(visible);
		}
	}

	public void updateNavigationBar() {
		if ((form  !=null) && form.hasButtonBar()) {
			if (form.getFormDataController().canNavigate()) {
				if (form.getFormDataController().getObjectsCount() > 1) {
					 // Example: with 3 objects, index 0 disables first and left, index 2 disables
					 // right and last, and index 1 enables all four.
					 if (form.getFormDataController().getObjectIndex(form.getFormDataController().getCurrentObject()) >=0 && form.getFormDataController().getObjectIndex(form.getFormDataController().getCurrentObject()) < form.getFormDataController().getObjectsCount()) {
						this.firstButton.setEnabled(form.getFormDataController().getObjectIndex( form.getFormDataController().getCurrentObject()) > 0);
						this.leftButton.setEnabled(form.getFormDataController().getObjectIndex( form.getFormDataController().getCurrentObject()) > 0);
						this.rightButton.setEnabled(form.getFormDataController().getObjectIndex( form.getFormDataController().getCurrentObject()) < (form.getFormDataController().getObjectsCount() -  1));
						this.lastButton.setEnabled(form.getFormDataController() .getObjectIndex( form.getFormDataController().getCurrentObject()) < (form.getFormDataController().getObjectsCount() -  1));
					} else {
						setEnabledNavigationBar(false);
					}

				} else {
					setEnabledNavigationBar(false);
				}
			} else {
				// Without navigation the four arrow buttons and New are hidden, not just disabled.
				setVisibleNavigationBar(false);
			}
		}
	}

	/**
	 * Hook for subclasses to set the layout data of a navigation button.
	 * By default nothing is changed.
	 * @param button
	 *            the button to set the layout data
	 */
	protected void setNavigationButtonLayoutData(Button button) {
	}

	public UIForm getUIForm() {
		return form;
	}

	//apply permission on a form
	private void applyPermissions() {
		if (!getUIForm().getConnection().getPermissionManager().isPermitted(getUIForm().getFormDataController().getCurrentObject().getClassDescriptor().getName(), "Modify")
				&& this.buttonSave != null) {
			// Without Modify permission the whole dialog area is disabled, but only when a Save
			// button exists.
			dialogArea.setEnabled(false);
			this.buttonSave.setEnabled(false);
		}	
		
		// Without Create permission New is disabled, and an object not yet persisted cannot be
		// saved.
		if (!getUIForm().getConnection().getPermissionManager().isPermitted( getUIForm().getFormDataController().getCurrentObject().getClassDescriptor().getName(),	"Create")) {
			if (this.buttonNew != null) {
				this.buttonNew.setEnabled(false);
			}
			if (!getUIForm().getFormDataController().getCurrentObject().isPersistent() && this.buttonSave != null) {
				this.buttonSave.setEnabled(false);
			} 
		}
	}

	public void reload() {
		setMessage(null, IMessageProvider.NONE);
		isModified = false;
		updateTitel();
		updateButtonBar();
		updateNavigationBar();
		applyPermissions();
		// Selects the current object again only if it is persistent and differs from the
		// selection.
		if ((form.getFormDataController().getSelectedObject() !=null) && (form.getFormDataController().getCurrentObject() !=null) && (form  .getFormDataController().getCurrentObject().isPersistent()) && !(form.getFormDataController().getSelectedObject().equals(form.getFormDataController().getCurrentObject()))) {
			form.getFormDataController().selectObject(form.getFormDataController().getCurrentObject());
		} 
	}

	/**
	 * Set a specific image for the title area
	 * @param image
	 * 			an image to set
	 */
	public void setImage(Image image) {

		// A null image is ignored. close() disposes whatever titelImage holds at that time, so the
		// image passed here is disposed with the dialog.
		if (image != null) {
			this.titelImage  = image;
			setTitleImage (this.titelImage );
		}
	}

}
