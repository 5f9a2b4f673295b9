/*
 * Lists folders in a JFace list dialog, each labelled "{first dynamic space name}" plus its full
 * path, with an icon that draws the contained class's icon over a folder image. The constructor
 * gives one inner object both the content and the label role. That object reads the folders
 * straight from the dialog's field and caches one overlay image per class descriptor, disposing
 * the cached images when it is disposed. The OK button's enabled state follows whether the table
 * selection is empty: it is set when the buttons are created and updated on each selection change.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.forms.swt.util.ByteImageDescriptor;
import com.belmemex.forms.swt.util.OverlayIcon;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IImageDescriptor;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * Folder Selection Dialog.
 */
public class FolderSelectionDialog extends ListDialog{
	
	/**
	 * Read on every getElements call, so it must be non-null before the viewer asks for elements.
	 */
	Collection folders;
	
	
	/**
	 * Content provider for the dialog table.
	 */
	private static class ContentProvider extends LabelProvider implements IStructuredContentProvider{
		
		/** Map of images related with Folders */
		private Map imagesMap;  
		final FolderSelectionDialog dialog;
		
		/**
		 * Constructor.
		 * @param dialog Owning dialog.
		 */
		ContentProvider(FolderSelectionDialog dialog){
			this.dialog = dialog;
			this.imagesMap = new HashMap();
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
		 */
		public Object[] getElements(Object inputElement) {
			// Ignores inputElement and returns the dialog's current collection, so setInput's
			// argument does not decide the rows.
			return dialog.folders.toArray();
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
		 */
		public Image getImage(Object element) {
			Image result = null;
			if(element instanceof Folder){
				IClassDescriptor classDescriptor = ((Folder)element).getContainedClass();
				// Keyed by the class descriptor, so folders holding the same class share one
				// created image.
				if(imagesMap.containsKey(classDescriptor) && imagesMap.get(classDescriptor) instanceof Image)
					result = (Image)imagesMap.get(classDescriptor);
				else{
					IImageDescriptor imageDescriptor = ((Folder)element).getContainedClass().getIcon8();
					// With no icon descriptor or no icon bytes, nothing is cached and the registry
					// folder image below is used.
					if(imageDescriptor != null && imageDescriptor.getImage() != null){
						// Overlay the contained class icon onto the folder icon
						ImageDescriptor baseImageDescriptor = WorkplacePlugin.getDefault().getImageRegistry().getDescriptor("folder_16.gif");
						ImageDescriptor[][] fOverlays = new ImageDescriptor[2][1];
						fOverlays[1][0] = new ByteImageDescriptor(imageDescriptor.getImage()); 
						// Composes the folder base and the class icon on a 16x16 canvas.
						OverlayIcon overlayIcon = new OverlayIcon(baseImageDescriptor, fOverlays, new Point(16, 16));
						result = overlayIcon.createImage();
						// Caching the created image means it is built once per class and freed in
						// dispose.
						imagesMap.put(((Folder)element).getContainedClass(), result);
					}
				}
			}
			// The registry owns this fallback image, so it is never put in imagesMap and dispose
			// leaves it alone.
			if(result == null)
				result = WorkplacePlugin.getDefault().getImageRegistry().get("folder_16.gif");
			return result;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
		 */
		public String getText(Object element) {
			// Non-Folder elements and folders without dynamic spaces get an empty label.
			String result = "";
			if(element instanceof Folder){
				Folder folder = (Folder)element;
				Collection ds = folder.getDynamicSpaces();
				if(ds != null && ds.size() > 0){
					// Only the collection's first element is used; with spaces A then B and full
					// path /x, the label is {A}/x.
					DynamicSpace dspace = (DynamicSpace)ds.toArray()[0];
					result = "{" + dspace.getName() + "}" + folder.getFullPath();
				}
			}
			return result;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
		 */
		public void dispose() {
			// Disposes every cached image unless it is already disposed, which avoids disposing
			// one twice.
			Object[] images = imagesMap.values().toArray();
			for (int i = 0; i < images.length; i++) {
				if(images[i] instanceof Image &&  !((Image)images[i]).isDisposed()){
					((Image)images[i]).dispose();
				}
			}
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}
	
	/**
	 * Constructor.
	 * @param parentShell The shell of parent Dialog.
	 */
	public FolderSelectionDialog(Shell parentShell, Collection folders){
		super(parentShell);
		this.folders = folders;
		// A single instance serves as both content and label provider, so the viewer's dispose
		// reaches the image cache.
		ContentProvider contentProvider = new ContentProvider(this);
		setContentProvider(contentProvider);
		setLabelProvider(contentProvider);
		setInput(this.folders);
		setTitle(WorkplacePlugin.getResourceString("FolderSelectionDialog.title"));
    	setMessage(WorkplacePlugin.getResourceString("FolderSelectionDialog.message"));
	}
	
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.dialogs.ListDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite container) {
    	Control result = super.createDialogArea(container);
    	// Added after super has built the table viewer, which getTableViewer needs.
    	getTableViewer().addSelectionChangedListener(new ISelectionChangedListener(){
			public void selectionChanged(SelectionChangedEvent event) {
				// The button can still be null while the button bar has not been created yet.
				Button okButton = getButton(IDialogConstants.OK_ID);
				if(okButton != null)
					okButton.setEnabled(!event.getSelection().isEmpty());
			}});
    	return result;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(Composite parent) {
    	super.createButtonsForButtonBar(parent);
    	// Sets the initial state once the button exists: with no selection, for example at first
    	// open, OK starts disabled.
    	Button okButton = getButton(IDialogConstants.OK_ID);
		if(okButton != null)
			okButton.setEnabled(!getTableViewer().getSelection().isEmpty());
    }

}
