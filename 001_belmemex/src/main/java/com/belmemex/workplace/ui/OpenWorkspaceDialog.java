/*
 * Shows a modal tree of the spaces from SpacesService and opens the one the user picks. Selecting
 * a global space disables OK, and selecting a dynamic space enables it. okPressed, reached by OK
 * or by a double-click, hands a chosen dynamic space to OpenDynamicSpaceAction and then closes the
 * dialog. btnOK and mSpacesViewer are created while the dialog builds itself, and the listeners
 * and okPressed share them.
 */
package com.belmemex.workplace.ui;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class OpenWorkspaceDialog extends TitleAreaDialog {
    
    private static final Point FORM_SIZE = new Point(250, 400);

    private Button btnOK;
    private TreeViewer mSpacesViewer;

    public OpenWorkspaceDialog(Shell aShell) {
        super (aShell);
        // Without SWT.RESIZE the shell keeps the initial 250 by 400 size from getInitialSize.
        // Because it blocks on open, open() returns only after the dialog closes.
        setShellStyle(SWT.BORDER | SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL);
        setBlockOnOpen(true);
    }
    
    protected Point getInitialSize() {
        return FORM_SIZE;
    }
    
    public void create() {
        // This must run first, because it builds the shell and title area that the title, message
        // and image calls below act on.
        super.create();

        String title = UIPropertiesHelper.getProperty("openworkspace.dialog.title");
        String subTitle = UIPropertiesHelper.getProperty("openworkspace.dialog.subtitle");
        String message = UIPropertiesHelper.getProperty("openworkspace.dialog.message");
        Image image = ImageFactory.getImage(UIPropertiesHelper.getProperty("openworkspace.dialog.image.path"));

        getShell().setText(title);
        setTitle(subTitle);
        setMessage(message, IMessageProvider.INFORMATION);
        setTitleImage(image);
    }
    
    protected void createButtonsForButtonBar(Composite parent) {
        
        // OK is the default button, and its reference is kept so updateSelection can enable or
        // disable it.
        btnOK = createButton (parent, OK, IDialogConstants.OK_LABEL, true);
        createButton (parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    }
 
    protected Control createDialogArea(Composite aDialogParent) {

        SashForm theSeparatorForm = new SashForm(aDialogParent, SWT.HORIZONTAL);
        theSeparatorForm.setLayoutData(new GridData(GridData.FILL_BOTH));

        mSpacesViewer = new TreeViewer(theSeparatorForm, SWT.SINGLE | SWT.H_SCROLL
                | SWT.V_SCROLL | SWT.BORDER);

        MySpacesContentProvider theProvider = new MySpacesContentProvider();
        
        mSpacesViewer.setContentProvider(theProvider);
        mSpacesViewer.setLabelProvider(theProvider);
        mSpacesViewer.setInput(SpacesService.getInstance());
        mSpacesViewer.expandAll();
        
        // Add the listener to handle selection
        mSpacesViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
		 
        	// Empty or unstructured selections are ignored, so the OK button keeps whatever state
        	// it last had.
        	public void selectionChanged(SelectionChangedEvent event) {
                if (event.getSelection() instanceof IStructuredSelection) {
                    if (!event.getSelection().isEmpty()) {
                    	final Object theObject = ((IStructuredSelection)event.getSelection()).getFirstElement();
                    	updateSelection(theObject);
                    }
        		}
        	}
        });
        
        // A double-click takes the same okPressed path as OK, so double-clicking a global space
        // leaves the dialog open.
        mSpacesViewer.addDoubleClickListener(new IDoubleClickListener() {
			
        	public void doubleClick(DoubleClickEvent event) {
                okPressed();
        	}
        });
    
        return theSeparatorForm;
    }
    
    /**
     * Any element other than the two adapter types leaves the button as it was.
     */
    private void updateSelection(Object aObject) {

    	if (aObject instanceof IGlobalSpaceAdapter) {
    		btnOK.setEnabled(false);
    	} else if (aObject instanceof IDynamicSpaceAdapter) {
    		btnOK.setEnabled(true);
    	}
    	
    }
    
    protected void okPressed() {
    
    	// This starts true, so an empty selection still closes the dialog without opening a space.
    	boolean bSubmit = true;
    	
    	if (!mSpacesViewer.getSelection().isEmpty()) {
                    final Object theObject = ((IStructuredSelection)
                            mSpacesViewer.getSelection()).getFirstElement();
                    
                    if (theObject instanceof IDynamicSpaceAdapter) {
                        // Because the adapter is not null, run() shows the workplace perspective
                        // and opens the object navigator editor for this space.
                        OpenDynamicSpaceAction theOpenAction = new 
                        OpenDynamicSpaceAction((IDynamicSpaceAdapter)theObject, new String());    
        		theOpenAction.run();
        	    } else
        		bSubmit = false;
        	}
        
        // The dialog closes unless the selection held something other than a dynamic space.
        if (bSubmit)
	    super.okPressed();
    }
}
