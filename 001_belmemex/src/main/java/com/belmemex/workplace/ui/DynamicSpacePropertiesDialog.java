/*
 * Edits the name and description of a dynamic space in a titled dialog. createDialogArea fills a
 * NewDynamicSpaceControl from the adapter's space and hooks name edits to validation, which
 * toggles OK on the control's message. createContents runs after the buttons exist and sets OK by
 * the Modify permission. okPressed writes the edited values to the connection's space and to the
 * root folder before the dialog closes.
 */
package com.belmemex.workplace.ui;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.util.DialogPropertiesHelper;
import com.belmemex.workplace.util.ProcessLineBreaksHelper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DynamicSpacePropertiesDialog extends TitleAreaDialog {

	/**
	 * Built in createDialogArea and null before the dialog opens; okPressed reads the edited
	 * values from it.
	 */
	private NewDynamicSpaceControl newDynamicSpaceControl;

    private IDynamicSpaceAdapter dynamicSpaceAdapter;
	
	private static final Point INITIAL_SIZE = new Point(400, 300);
	
    public DynamicSpacePropertiesDialog(Shell parentShell , IDynamicSpaceAdapter dynamicSpaceAdapter) {
        super(parentShell);
        this.dynamicSpaceAdapter = dynamicSpaceAdapter;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.window.Window#createContents(org.eclipse.swt.widgets.Composite)
     */    
    protected Control createContents(Composite parent) {
        // super.createContents builds the dialog area and then the button bar, so the OK button
        // exists only after this call.
        Control contents = super.createContents(parent);
        
        // Shell text comes from the plugin resources, while the image and title area text are
        // looked up under the WorkspacePropertiesDialog keys.
        getShell().setText(WorkplacePlugin.getResourceString("DyanmicSpacePropertiesDialog.title"));
        this.setTitleImage(ImageFactory.getImage(DialogPropertiesHelper.getProperty("image", "WorkspacePropertiesDialog")));
        
        this.setTitle(DialogPropertiesHelper.getProperty("title", "WorkspacePropertiesDialog"));
        
        Button okButton = this.getButton(IDialogConstants.OK_ID);
        if (okButton != null) {
        	// Runs after any validation during area creation, so a user without Modify permission
        	// opens the dialog with OK disabled.
        	okButton.setEnabled(dynamicSpaceAdapter.getConnection().getPermissionManager().isPermitted("DynamicSpace", "Modify"));
        }
        
        return contents;
        
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
    	
    	newDynamicSpaceControl = new NewDynamicSpaceControl(dynamicSpaceAdapter, parent, SWT.NONE);
    	newDynamicSpaceControl.setLayoutData(new GridData(GridData.FILL_BOTH));
    	newDynamicSpaceControl.addNameModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				onNameModfied(e);				
			}
    	});
    	
    	// The listener is attached before the initial values are set; if setting the name fires
    	// it, validateName finds no OK button yet and only updates the message.
    	newDynamicSpaceControl.setDsName(dynamicSpaceAdapter.getDynamicSpace().getName());
    	String dsDescription = ProcessLineBreaksHelper.processLineBreaks(dynamicSpaceAdapter.getDynamicSpace().getDescription());    	
    	newDynamicSpaceControl.setDsDescription(dsDescription);
		    	
    	return newDynamicSpaceControl;
    }
    
    protected void onNameModfied(ModifyEvent e) {
    	
    	validateName();    	
    }
    
    private void validateName() {
    	
    	newDynamicSpaceControl.validateName();
    	
    	// A null message means the name passed validation, and the same value decides whether OK
    	// is enabled.
    	this.setMessage(newDynamicSpaceControl.getMessage(), IMessageProvider.NONE);
    	
        // Null while the button bar has not been built yet.
        if (getButton(IDialogConstants.OK_ID) != null) {
        	getButton(IDialogConstants.OK_ID).setEnabled(newDynamicSpaceControl.getMessage() == null);        	
        }    	
    }    
    
    protected void okPressed() {
    	// Permission is checked again because name edits can enable OK regardless of it; without
    	// permission nothing is stored and the dialog just closes.
    	if(dynamicSpaceAdapter.getConnection().getPermissionManager().isPermitted("DynamicSpace", "Modify")){
	    	DynamicSpace dynamicSpace = dynamicSpaceAdapter.getConnection().getDynamicSpace();
	    	// Values are read before super.okPressed closes the dialog and disposes the control's
	    	// widgets.
	    	dynamicSpace.setName(newDynamicSpaceControl.getDsName());
	    	dynamicSpace.setDescription(newDynamicSpaceControl.getDsDescription());
	    	dynamicSpace.store();
	    	
	    	Folder workspaceDirectory = dynamicSpaceAdapter.getRootFolder();
	    	// The root folder gets the same name as the space and is stored separately.
	    	workspaceDirectory.setName(newDynamicSpaceControl.getDsName());
	    	workspaceDirectory.store();
    	}
        super.okPressed();
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#getInitialSize()
     */
    protected Point getInitialSize() {
        // Fixed 400 by 300 size instead of a size computed from the contents.
        return INITIAL_SIZE;        
    }        
}
