package com.belmemex.workplace.ui.actions;

import com.belmemex.forms.swt.util.ByteImageDescriptor;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IImageDescriptor;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.bar.ToolBarActionSet;
import com.belmemex.workplace.ui.objectnavigator.FolderObjectsContentProvider;
import com.belmemex.workplace.ui.objectnavigator.IObjectActionDelegate;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * The NewAction class defines an action used for creating a new BObject of the specified type
 * within the context of a particular dynamic space.
 */
public class NewAction extends Action {
	
	/**
	 * The class descriptor of the kind of BObject to be associated with this action.
	 */
	IClassDescriptor classDescriptor;
	
	/**
	 * The objects content provider on which we operate.  This is also the source of the dynamic
	 * space adapter.
	 */
	IObjectsContentProvider objectsContentProvider;
	
	/**
	 * The connection of the dynamic space adapter.
	 */
	IConnection conn;
		
	/**
	 * Create a new action for the specified class descriptor. The action will be used to create new 
	 * instances of the object descriptor pertaining to class descriptor. 
	 * 
	 * @param objectsContentProvider The ObjectsContentProvider instance for which the action
	 * is defined
	 * @param classDescriptor The specified ClassDescriptor referring to some BObject type.
	 */
	public NewAction(IObjectsContentProvider objectsContentProvider, IClassDescriptor classDescriptor) {
		
		// The class descriptor is kept even when the caption lookup below fails, so run() can
		// still create objects of this class.
		this.classDescriptor = classDescriptor;
		
		this.objectsContentProvider = objectsContentProvider;
		
		// Any failure while reading the caption or icon, such as a missing adapter or connection,
		// falls to the catch. The same three texts are then set with an empty caption, so
		// construction never throws.
		try {
			
			conn = objectsContentProvider.getDynamicSpaceAdapter().getConnection();
			
			String caption = conn.getResourceFactory().getCaption(classDescriptor);
			
			setText(WorkplacePlugin.getResourceString("NewAction.label", new String[]{caption}));
			
			setDescription(WorkplacePlugin.getResourceString("NewAction.description", new String[]{caption}));
			
			setToolTipText(WorkplacePlugin.getResourceString("NewAction.tooltip", new String[]{caption}));

			// Only a non-null, non-empty icon byte array becomes the image; otherwise the action
			// has no image.
			IImageDescriptor iconImageDescriptor = classDescriptor.getIcon16();
			
			if (iconImageDescriptor!=null) {
				
				if (iconImageDescriptor.getImage() != null && iconImageDescriptor.getImage().length > 0) {
					
					setImageDescriptor(new ByteImageDescriptor(iconImageDescriptor.getImage()));
					
				}
				
			}
			
		} catch (Exception e) {
			
			setText(WorkplacePlugin.getResourceString("NewAction.label", new String[]{""}));
			
			setDescription(WorkplacePlugin.getResourceString("NewAction.description", new String[]{""}));
			
			setToolTipText(WorkplacePlugin.getResourceString("NewAction.tooltip", new String[]{""}));
			
		}
		
	}
		
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		
		// Creation goes to the new-action delegate registered for this class. It gets an empty
		// selection because no object exists yet. Nothing happens when no delegate is registered.
		if (classDescriptor!=null && objectsContentProvider!=null) {
			
			IObjectActionDelegate actionDelegate = 
				
				objectsContentProvider.getDynamicSpaceAdapter().getGlobalSpaceAdapter().
					
						getActionDelegateDistributor().getNewActionDelegateInstance(classDescriptor);
			
			if (actionDelegate!=null) {
				
				actionDelegate.run(objectsContentProvider, new StructuredSelection());
				
			}
			
		}
		
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#isEnabled()
	 */
	public boolean isEnabled() {
		
		boolean enabled;
		
		// Enablement is recomputed on every call and also pushed through setEnabled. If the
		// toolbar set cannot activate for the workplace perspective, nothing else is checked.
		enabled = ToolBarActionSet.canActivate(WorkplacePerspectiveFactory.ID);
		
		if(enabled) {
	
		try {
				
				// Without a class descriptor, the descriptor is looked up using this action's id
				// as the key.
				if (this.classDescriptor==null) {
					
					classDescriptor = 
						
						ToolBarActionSet.getCurrentDSAdapter().getGlobalSpaceAdapter().
							
							getRepositoryDescriptor().getClassDescriptor(this.getId());
					
				}
				
				// Get the objects content provider and the associated dynamic space adapter.
				
				objectsContentProvider = 
					
					ToolBarActionSet.getInstance().getObjectNavigator().getMainPane().
						
						getObjectsPane().getMasterContentProvider();

			    // The provider and connection are replaced on every check, so run() uses the
			    // provider found at the last enablement check, not the one passed to the
			    // constructor.
			    conn = objectsContentProvider.getDynamicSpaceAdapter().getConnection();
												
				if (this.classDescriptor!=null && objectsContentProvider!=null) {

					// The user needs the "Create" permission on the class name.
					if (!conn.getPermissionManager().isPermitted(this.classDescriptor.getName(), "Create")) {
						
						enabled = false;
						
					}

				}  else {
					
					enabled = false;
					
				}
				
				// In folder views, enablement also depends on the selected folder in the main
				// pane.
				if (this.objectsContentProvider instanceof FolderObjectsContentProvider) {
					
					Folder selectedFolder = 
						
						ToolBarActionSet.getInstance().getObjectNavigator().getMainPane().getSelectedFolder();
					
					if (selectedFolder!=null && selectedFolder.getContainedClass()!=null) {
						
						// If the selected folder holds a class directly derived from
						// com.belmemex.models.base.BObject and that class differs from
						// the class of this NewAction, then disable this action.
						
						if (selectedFolder.getContainedClass().getJavaClass().getSuperclass().equals(BObject.class)) {
							// Only a folder whose contained class directly extends BObject limits
							// the action to that exact class. Deeper subclasses leave it enabled.
							if (!selectedFolder.getContainedClass().getJavaClass().equals(this.classDescriptor.getJavaClass())) {
								enabled = false;
							}
						}
						
					}
					
					if (selectedFolder==null) {
						
						enabled = false;
						
					}
					
				}
								
			} catch (Exception exception) {

				// Any exception, including a null anywhere in the lookup chains above, disables
				// the action.
				enabled = false;
				
			}
		}
					
		setEnabled(enabled);
		
		return enabled;
		
	}

}
