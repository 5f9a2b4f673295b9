/*
 * Wizard page that shows the user's spaces in a tree and lets them pick an existing dynamic space.
 * Post-selection events pass the first selected element to updateSelection, which stores a
 * dynamic-space adapter. isPageComplete rereads the tree selection, so completion follows what is
 * currently selected. getNextPage returns null, so no page follows this one.
 */
package com.belmemex.workplace.init;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.ui.BelmemexUIConstants;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.MySpacesContentProvider;
import com.belmemex.workplace.util.NewWorkspaceWizardPropertiesHelper;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class NewSpaceSourceSelectionPage extends WizardPage {
	public static final String ID = "com.belmemex.workplace.init.NewSpaceSourceSelectionPage";
	/**
	 * The last dynamic space picked in the tree; null until one is selected.
	 */
	private IDynamicSpaceAdapter dsAdapter;
	public IDynamicSpaceAdapter getDSAdapter() {
		return dsAdapter;
	}
	private void setDSAdapter(IDynamicSpaceAdapter dsAdapter) {
		this.dsAdapter = dsAdapter;
	}
	private TreeViewer mSpacesViewer;
	
	/**
	 * Constructor for NewSpaceSourceSelectionPage.
	 */
	public NewSpaceSourceSelectionPage() {
		super(NewSpaceSourceSelectionPage.ID);
		setTitle(NewWorkspaceWizardPropertiesHelper.getProperty("pageTitle", "WorkspaceSourceSelection"));
		setDescription(NewWorkspaceWizardPropertiesHelper.getProperty("description", "WorkspaceSourceSelection"));
		setImageDescriptor(ImageFactory.getImageDescriptor(NewWorkspaceWizardPropertiesHelper.getProperty("image", "WorkspaceSourceSelection")));
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		FillLayout layout = new FillLayout();
		layout.marginHeight = BelmemexUIConstants.MARGIN_HEIGHT.getValue();
		layout.marginWidth = BelmemexUIConstants.MARGIN_WIDTH.getValue();
		container.setLayout(layout);
		
		mSpacesViewer = new TreeViewer(container, 
				SWT.SINGLE | SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.BORDER);
		
		MySpacesContentProvider provider = new MySpacesContentProvider();
		mSpacesViewer.setContentProvider(provider);
		mSpacesViewer.setLabelProvider(provider);
		// The content provider builds the tree from the SpacesService singleton; expandAll then
		// shows every level at once.
		mSpacesViewer.setInput(SpacesService.getInstance());
		mSpacesViewer.expandAll();
		// Post-selection events fire after the selection settles. Empty selections are ignored, so
		// the stored adapter survives a deselection.
		mSpacesViewer.addPostSelectionChangedListener(new ISelectionChangedListener(){

			public void selectionChanged(SelectionChangedEvent event) {
				if(event.getSelection() instanceof IStructuredSelection)		
					if(!event.getSelection().isEmpty())		
					{
						Object obj = ((IStructuredSelection)event.getSelection()).getFirstElement();
						updateSelection(obj);
					}
			}});
		
		setControl(container);
	}
	
    /**
     * Updates the selection state.
     */
    private void updateSelection(Object obj) {
    	// A global space blocks completion but leaves the stored adapter as it was. Objects of
    	// other types change nothing.
    	if(obj instanceof IGlobalSpaceAdapter)
    		setPageComplete(false);
    	else if(obj instanceof IDynamicSpaceAdapter){
    		setDSAdapter((IDynamicSpaceAdapter)obj);
    		setPageComplete(true);
    	}
    }

	public IWizardPage getNextPage() {
		return null;
	}
	
    /**
     * Completion is taken from the live tree selection, not from the flag set in updateSelection.
     * It also fills dsAdapter if it is still null, but never replaces an adapter that is already
     * stored.
     */
    public boolean isPageComplete() {
    	IStructuredSelection selection = (IStructuredSelection) mSpacesViewer.getSelection();
    	if(selection != null){
        	Object obj = selection.getFirstElement();
        	if(obj instanceof IDynamicSpaceAdapter){
        		if(getDSAdapter() == null)
        			setDSAdapter((IDynamicSpaceAdapter) obj);
        		return true;
        	}
    	}
    	return false;
    }
}
