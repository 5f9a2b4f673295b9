package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.forms.swt.util.ByteImageDescriptor;
import com.belmemex.forms.swt.util.OverlayIcon;
import com.belmemex.forms.swt.util.SimpleImageDescriptor;
import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IImageDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IUnreadMarkChangeListener;
import com.belmemex.workplace.services.UnreadMarkEvent;
import com.belmemex.workplace.services.UnreadMarkManager;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.clipboard.ObjectBuffer;
import com.belmemex.workplace.util.NewWorkspaceWizardPropertiesHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.PlatformUI;

/**
 * Tree content and label provider for the folders of one dynamic space. It listens for folder
 * changes and unread marks, and it owns every image it creates in imagesMap.
 */
public class FoldersTreeContentProvider implements ITreeContentProvider, ILabelProvider,
	IObjectChangeListener, IColorProvider {

    private Log log = LogService.getLog(FoldersTreeContentProvider.class);
	private IDynamicSpaceAdapter dsAdapter;
	private Collection rootFolders;
	private TreeViewer viewer;
	/**
	 * Keys are contained-class descriptors, image descriptors or base images. Values are images
	 * created here, which dispose() releases; shared registry images are never stored as values.
	 */
	private Map imagesMap = new HashMap();//<Object, Image>
	
	private IUnreadMarkChangeListener unreadMarkChangeListener = new IUnreadMarkChangeListener() {
		public void objectStatusChanged(final UnreadMarkEvent event) {
			
			// Events for other dynamic spaces, or for objects that are not folders, are ignored.
			if(event.getDynamicSpace().equals(dsAdapter.getDynamicSpace()) && event.getObject() instanceof Folder) {
				
				// The event may arrive off the UI thread, so the refresh is posted to the display.
				// The control is checked when the refresh runs because it may have been disposed
				// by then.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new IObjectRunnable(event.getObject()) {
					public void run() {
						if(viewer != null && viewer.getControl() != null && !viewer.getControl().isDisposed()) {
							viewer.refresh(object);
							}
					}
				});
			}
		}

		public void reload() {
			if(viewer != null && !viewer.getControl().isDisposed()) {
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					public void run() {
						viewer.refresh();
					}
				});
			}
		}
	};
	
	public FoldersTreeContentProvider() {
	    super();
	}

	public void inputChanged(
			Viewer viewer,
			Object oldInput,
			Object newInput) 
	{
		// Input that is not IAdaptable, or that has no dynamic space adapter, leaves the previous
		// state untouched.
		if(newInput instanceof IAdaptable) {			
			dsAdapter = ((IAdaptable)newInput).getAdapter(IDynamicSpaceAdapter.class);
			
			
			if(dsAdapter != null) {
				IClassDescriptor classDescriptor = dsAdapter.getConnection().getRepositoryDescriptor().getClassDescriptor(Folder.class);
				UnreadMarkManager.getInstance().addUnreadMarkChangeListener(classDescriptor, dsAdapter.getDynamicSpace(), 
				        unreadMarkChangeListener);
				// Cleared before the query so that a failed query leaves the tree empty rather
				// than stale.
				rootFolders = null;

				try {
					this.viewer = (TreeViewer) viewer;
					this.viewer.setSorter(new ViewerSorter());
						
					IClassDescriptor folderDescriptor = 
						dsAdapter.getConnection().getRepositoryDescriptor().getClassDescriptor(Folder.class);
					
					// Root folders are those with no parent that are not the conflict bin; $1 is
					// bound to false.
					rootFolders = dsAdapter.getConnection().getCollectionByOql(
							folderDescriptor,
							"is_undefined(parentBySubFolders) and isConflictBin = $1",
							new Object[] {new Boolean(false)});
					
					dsAdapter.getConnection().addObjectChangeListener(folderDescriptor, this);
						
				} catch (Exception e){
					WorkplacePlugin.handleException("execption while getting folders of " +
							dsAdapter.getDynamicSpace().getName() + " dynamic space", e);
					log.error("inputChanged()", e);
				}
			}
			
		}

		
	}

	/**
	 * Before the first successful query the tree shows no elements.
	 */
	public Object[] getElements(Object inputElement) {
		return rootFolders != null?rootFolders.toArray(): new Object[0];
	}

	/**
	 * Every element in this tree is assumed to be a Folder.
	 */
	public Object[] getChildren(Object parentElement) {
		return ((Folder) parentElement).getChildren().toArray();
	}

	public Object getParent(Object element) {
		return ((Folder) element).getParent();
	}

	public boolean hasChildren(Object element) {
		return ((Folder) element).getChildren().size() > 0;
	}

	public void dispose() {
		Object[] images = imagesMap.values().toArray();
		for (int i = 0; i < images.length; i++) {
			if (images[i] instanceof Image && !((Image) images[i]).isDisposed()) {
				((Image) images[i]).dispose();
			}
		}
		dsAdapter.getConnection().removeObjectChangeListener(this);
	}

	public Image getImage(Object o) {
		
		Image image = null;
				
		// A folder whose contained class is not BObject shows the folder icon with the class's
		// icon8 overlaid. The open variant is used when the folder is the first selected element.
		if(o instanceof Folder && !((Folder)o).getContainedClass().equals(
				dsAdapter.getConnection().getRepositoryDescriptor().getClassDescriptor(BObject.class))) {
			
			((Folder)o).getContainedClass();
			IImageDescriptor iImageDescriptor = ((Folder)o).getContainedClass().getIcon8();
			if(iImageDescriptor != null && iImageDescriptor.getImage() != null) {
				boolean isSelected = false; 
				// The selection cast can throw AssertionFailedException; in that case the folder
				// is treated as unselected.
				try {
					isSelected = o == ((IStructuredSelection) viewer.getSelection()).getFirstElement();
				} catch (AssertionFailedException e) {
					log.warn("Failed to get selection");
				}
				ImageDescriptor defaultIconDescriptor = isSelected ? WorkplacePlugin.getDefault().getImageRegistry().getDescriptor("folder_16.gif")
					: WorkplacePlugin.getDefault().getImageRegistry().getDescriptor("folder_closed_16.gif");
			
				// Only the second overlay row is filled; OverlayIcon decides where each row is
				// drawn.
				ImageDescriptor[][] overlays = new ImageDescriptor[2][1];
		            overlays[1][0] = new ByteImageDescriptor(iImageDescriptor.getImage());
				defaultIconDescriptor =	new OverlayIcon(defaultIconDescriptor, overlays, new Point(16, 16));
				
				image = defaultIconDescriptor.createImage();
				imagesMap.put(((Folder)o).getContainedClass(), image);
			}
		}
				
		// Root folders always use the configured root image, even when a contained-class icon was
		// built above. That image is cached by its descriptor and created only once.
		if(o instanceof Folder && ((Folder)o).getParent() == null){
			ImageDescriptor imageDescr = ImageFactory.getImageDescriptor(NewWorkspaceWizardPropertiesHelper.getProperty("image16", "rootFolder"));
			if(imagesMap.containsKey(imageDescr) &&
				imagesMap.get(imageDescr) instanceof Image ) {
				image = (Image)imagesMap.get(imageDescr);
			} else {
				ImageData imageData = imageDescr.getImageData();
				image = new Image(null, imageData);
				imagesMap.put(imageDescr, image);
			}
		}
		
		// Fallback to the shared registry images, which this provider does not own.
		if(image == null) {
			boolean isSelected = false; 
			try {
				isSelected = o == ((IStructuredSelection) viewer.getSelection()).getFirstElement();
			} catch (AssertionFailedException e) {
				log.warn("Failed to get selection");
			}
			image = isSelected ? WorkplacePlugin.getDefault().getImageRegistry().get("folder_16.gif")
				: WorkplacePlugin.getDefault().getImageRegistry().get("folder_closed_16.gif");					
		}
		
		// Unread folders get the marker overlaid. The result is cached by base image, so each base
		// image is overlaid only once.
		if(o instanceof Folder && UnreadMarkManager.getInstance().hasUnreadMark((IObject)o)) {
			if(imagesMap.containsKey(image) &&
					imagesMap.get(image) instanceof Image ) {
					image = (Image)imagesMap.get(image);
				} else {
					ImageDescriptor imageDescriptor = WorkplacePlugin.getDefault().getImageRegistry().getDescriptor("marker.gif");
		            ImageDescriptor backImage = new SimpleImageDescriptor(image.getImageData());
		            
		            ImageDescriptor[][] overlays = new ImageDescriptor[3][1];
	                overlays[0][0] = imageDescriptor;
	                
	                ImageDescriptor iDsc = new OverlayIcon(backImage, overlays, new Point(16, 16));
					Image setImage = iDsc.createImage();
					imagesMap.put(image , setImage);
					image = setImage;
				}
		}
		
		Image result = null;
		// isCut casts to AObject, so o must be one. Cut objects get a derived copy that is created
		// anew on every call.
		if (isCut(o)) {
			if(image != null) {
				result = new Image(null, image, SWT.IMAGE_GRAY);
			}
		}
		return result == null ? image : result;
	}
	

	public String getText(Object element) {
		return element.toString();
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	public IDynamicSpaceAdapter getDynamicSpaceAdapter() {
		return dsAdapter;
	}
	
	private boolean isCut(Object aObject){
		return ObjectBuffer.isObjectCut((AObject)aObject);
	}

	
	
	public void processBeforeChanging(ObjectBeforeChangeEvent event) {
	}
	
	public void processAfterChanged(ObjectAfterChangeEvent event) {
		
		// Actions 0, 1 and 2 are routed to insert, update and delete; any other code is ignored.
		switch(event.getAction()) {
			case 0:
				processInsert((Folder) event.getObject(), event.isLocallyChanged());
				break;
			case 1:
				processUpdate((Folder) event.getObject());
				break;
			case 2:
				processDelete((Folder) event.getObject());
				break;
			default:
				break;
		}
	}
	
	public Color getForeground(Object element) {
		if (!(element instanceof AObject)) {
			return null;
		} 

		// Cut objects are drawn in the system grey, and all others in the default colour.
		return (ObjectBuffer.isObjectCut((AObject) element)? PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_GRAY):null);

	}

	public Color getBackground(Object element) {
		return null;
	}

	private void processInsert(final Folder folder, final boolean isChangedLocally) {
		
		if (log.isDebugEnabled()) {
		    log.debug("process insert folder :");
		    folder.dump(log);
		}

		// Conflict bin folders are never shown, which matches the root query.
		if(folder.isConflictBin()) {
			return;
		}

		// syncExec blocks the notifying thread until the tree has been updated.
		viewer.getControl().getDisplay().syncExec(new Runnable() {
			public void run() {
				if(folder.getParent() != null) {
					viewer.add(folder.getParent(), folder);
				} else {
					// A root folder has no parent element, so it goes into the root list and the
					// whole tree is refreshed.
					rootFolders.add(folder);
					viewer.refresh();
				}
				//in case of inserting of folder inside folders navigator
				if(isChangedLocally) 
					viewer.setSelection(new StructuredSelection(folder));
			}
		});
		
	}
	
	private void processUpdate(final Folder folder) {
		if (log.isDebugEnabled()) {
			log.debug("process update folder :");
			folder.dump(log);
		}
		viewer.getControl().getDisplay().syncExec(new Runnable() {
			public void run() {
				viewer.refresh();
			}
		});
	}
	
	private void processDelete(final Folder folder) {
		if (log.isDebugEnabled()) {
			log.debug("process delete folder :");
			folder.dump(log);
		}
		viewer.getControl().getDisplay().syncExec(new Runnable() {
			public void run() {
				// Root folders must also leave the root list, or getElements would still return
				// them.
				if(folder.getParent() == null) {
					rootFolders.remove(folder);
				}
				ISelection selection = viewer.getSelection();
				// The selection is cleared around the removal and restored afterwards only if it
				// was non-empty.
				viewer.setSelection(null);
				viewer.remove(folder);
				if(selection != null && !selection.isEmpty())
					viewer.setSelection(selection);
			}
		});			
	}
}
