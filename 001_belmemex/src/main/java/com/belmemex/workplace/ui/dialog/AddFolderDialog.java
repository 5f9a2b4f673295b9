/*
 * Edits a Folder's name and, when the feature is switched on, the class of objects it may hold,
 * and writes both into the folder only when OK passes validation. Each constructor takes the
 * folder's current name and contained class and builds a name validator checked against the
 * sibling folders. The BObject descriptor from the same repository stands for "no restriction".
 * Editing the name, toggling the restriction checkbox, or picking a class in the browser reruns
 * validate. validate shows the first error in the title area and enables OK only when there is
 * none. The restriction row is built only when the preference ui.folder.create.showResource is
 * true.
 */
package com.belmemex.workplace.ui.dialog;

import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.ui.FolderNameValidatorFactory;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.objectnavigator.ResourceSelectionDialog;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import java.util.Collection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddFolderDialog extends TitleAreaDialog {
	
	private Folder folder;
	private Collection<Folder> neighbours;
	/**
	 * bobjectClass is the unrestricted value that selectedClass is compared against. selectedClass
	 * is the pending choice, which is copied to the folder only in okPressed.
	 */
	private IClassDescriptor bobjectClass, selectedClass;
	private String name;

	private Button browseButton, resourceButton;
	private Text   nameText, resourceText;
	private Button okButton;

	/**
	 * Caption, title and image are read once at construction. setCaption and setDialogTitle
	 * therefore take effect only if they are called before the shell and the dialog area are
	 * created.
	 */
	private String caption = DialogPropertiesHelper.getProperty("caption", "AddFolderDialog");
	private boolean isTypeRestrictionVisible;
	private Image  titleImage;
	private String title;

	/**
	 * Selects the image: the add-folder image when true, the folder-properties image when false.
	 */
	private boolean isAdd = true;
	
	private IInputValidator validator;
	
	public AddFolderDialog(Shell parentShell, Folder folder, Collection<Folder> neighbours) {
		super(parentShell);
		readInitProperties();
		this.folder = folder;
		this.selectedClass = folder.getContainedClass();
		this.name = folder.getName();
		this.neighbours = neighbours;
		
		this.validator = FolderNameValidatorFactory.create(this.folder, this.neighbours);
		
		this.bobjectClass = folder
				.getClassDescriptor()
				.getRepositoryDescriptor()
				.getClassDescriptor(BObject.class);
	}		
	
	public AddFolderDialog(Shell parentShell, Folder folder, Collection<Folder> neighbours, boolean isAdd) {
		super(parentShell);
		// isAdd must be assigned before readInitProperties runs, because that method picks the
		// title image from it. The first constructor always gets the add image.
		this.isAdd = isAdd;
		readInitProperties();
		this.folder = folder;
		this.selectedClass = folder.getContainedClass();
		this.name = folder.getName();
		this.neighbours = neighbours;
		
		this.validator = FolderNameValidatorFactory.create(this.folder, this.neighbours);
		
		this.bobjectClass = folder
				.getClassDescriptor()
				.getRepositoryDescriptor()
				.getClassDescriptor(BObject.class);
	}	
	
	private void readInitProperties() {
		titleImage = 
				isAdd 
				? ImageFactory.getImage(DialogPropertiesHelper.getProperty("image", "AddFolderDialog"))
				: ImageFactory.getImage(DialogPropertiesHelper.getProperty("image", "folderProperties"));;
		isTypeRestrictionVisible = WorkplacePlugin.getDefault().getPluginPreferences().getBoolean("ui.folder.create.showResource");		
		title = DialogPropertiesHelper.getProperty("title", "AddFolderDialog");		
	}
	
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(caption);
	}
	
	protected Control createDialogArea(Composite parent) {
		this.setTitleImage(titleImage);
		this.setTitle(title);

		Composite ac = (Composite) super.createDialogArea(parent);
		{
			Composite c = new Composite(ac, SWT.NONE);			
			{
				c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				c.setFont(ac.getFont());
				// The grid has five equal columns. Without the restriction row, a spacer spans all
				// five, and then the label (1) plus the name field (4) fill one row. With it, the
				// label (1), the field (3) and the blank label created below (1) make five. The
				// checkbox (1), the resource text (3) and Browse (1) make the next five.
				GridLayout gl = new GridLayout(5, true);
				gl.horizontalSpacing = 12;
				gl.verticalSpacing = 11;
				gl.marginWidth = 12;
				gl.marginHeight = 12;				
				c.setLayout(gl);
			}

			GridData gdLength = new GridData(GridData.FILL_HORIZONTAL);
			if (isTypeRestrictionVisible) {
				gdLength.horizontalSpan = 3;
			}
			else {
				Label space = new Label(c, SWT.NONE);
				GridData spaceSG = new GridData(GridData.VERTICAL_ALIGN_CENTER);
				spaceSG.horizontalSpan = 5;
				space.setLayoutData(spaceSG);
				gdLength.horizontalSpan = 4;
			}
			Label nameLabel = new Label(c, SWT.NONE);
			nameLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
			nameLabel.setText(DialogPropertiesHelper.getProperty("name", "AddFolderDialog"));
			
			nameText = new Text(c, SWT.BORDER);
			nameText.setLayoutData(gdLength);
			// The text is set before the modify listener is attached, so no validate runs here.
			// okButton does not exist yet while the dialog area is being built.
			nameText.setText(name);
			nameText.setTextLimit(255);
			nameText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					onModifyName(e);
				}
			});
			nameText.setFocus();
			
			Label space = new Label(c, SWT.NONE);
			
			if (isTypeRestrictionVisible) {
				// When the folder already holds objects, the checkbox and Browse are disabled, so
				// the contained class of a non-empty folder cannot be changed here.
				boolean isFolderSet = (folder.getObjects().size() > 0);
				resourceButton = new Button(c, SWT.CHECK);
				resourceButton.setLayoutData(new GridData());
				resourceButton.setText(WorkplacePlugin.getResourceString("AddFolderDialog.resourceLabel"));
				// The box starts ticked exactly when the folder already restricts its contents to
				// a class other than BObject.
				resourceButton.setSelection(!selectedClass.equals(bobjectClass));
				resourceButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						onClickResourceCheckButton(e);
					}
				});
				resourceButton.setEnabled(!isFolderSet);
				
				resourceText = new Text(c, SWT.BORDER | SWT.READ_ONLY);
				gdLength = new GridData(GridData.FILL_HORIZONTAL);
				gdLength.horizontalSpan = 3;				
				resourceText.setLayoutData(gdLength);
				resourceText.setText(!selectedClass.equals(bobjectClass) 
						? folder.getConnection().getResourceFactory().getCaption(selectedClass)
						: new String());							
								
				browseButton = new Button(c, SWT.NONE);
				browseButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));				
				browseButton.setText(WorkplacePlugin.getResourceString("AddFolderDialog.browseLabel"));
				browseButton.setEnabled(!selectedClass.equals(bobjectClass) && !isFolderSet);
				browseButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						onClickBrowseButton(e);				
					}
				});
			}
				
			return c;
		}
	}			

	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);		
	}	

	private void onModifyName(ModifyEvent e) {
		validate();
	}
	
	private void onClickResourceCheckButton(SelectionEvent e) {
		Button btn = (Button) e.widget;
		resourceText.setEnabled(btn.getSelection());
		browseButton.setEnabled(btn.getSelection());		
		// Unticking the box drops the restriction back to BObject and blanks the caption. Ticking
		// it leaves selectedClass as BObject until a class is browsed, so validateResource reports
		// an error until then.
		if (!btn.getSelection()) {
			resourceText.setText(new String());
			selectedClass = bobjectClass;
		}
		
		validate();
	}
	
	private void onClickBrowseButton(SelectionEvent e) {					
		// Only the first selected entry is used, and it is cast to IClassDescriptor. Cancelling or
		// returning an empty selection leaves the current choice unchanged and does not
		// revalidate.
		ResourceSelectionDialog dialog = new ResourceSelectionDialog(null, folder.getConnection(), selectedClass);
		if (dialog.open() == Window.OK) {
			if (dialog.getResult().length != 0) {					
				selectedClass = (IClassDescriptor) dialog.getResult()[0];	
				resourceText.setText(!selectedClass.equals(bobjectClass) 
						? folder.getConnection().getResourceFactory().getCaption(selectedClass)
						: new String());
				
				validate();
			}
		}		
	}
	
	/**
	 * A name error takes precedence over a resource error. For example, an invalid name together
	 * with a ticked box but no class shows only the name message. setMessage(null) clears any
	 * earlier error.
	 */
	private void validate() {
		String result = validateName();
		if (result == null) result = validateResource();
		if (result != null) 
			setMessage(result, IMessageProvider.ERROR);
		else
			setMessage(null);		
		
		okButton.setEnabled(result == null);
	}
	
	private String validateName() {
		return validator.isValid(nameText.getText());			
	}
	
	/**
	 * An error is reported only when all three hold: the row is shown, the box is ticked, and the
	 * class is still BObject.
	 */
	private String validateResource() {
		if (!isTypeRestrictionVisible) return null;
		if (!resourceButton.getSelection()) return null;
		if (!selectedClass.equals(bobjectClass)) return null;
								
		return WorkplacePlugin.getResourceString("AddFolderDialog.resourceIsEmptyError");
	}
	
	protected void okPressed() {
		// The dialog revalidates here because OK can be pressed before any edit has triggered
		// validation. The folder is modified only on this path, so Cancel leaves it as it was.
		validate();
		if (okButton.isEnabled()) {
			folder.setName(nameText.getText());
			folder.setContainedClass(selectedClass);
			super.okPressed();
		}						
	}	
		
	public String getCaption() {
		return caption;
	}


	public void setCaption(String caption) {
		this.caption = caption;
	}	
	
	public void setDialogTitle(String title) {
		this.title = title;	
	}

}
