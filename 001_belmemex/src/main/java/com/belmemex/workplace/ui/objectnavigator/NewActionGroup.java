/*
 * Builds the "New" submenu of a navigator context menu from the repository class descriptors
 * reached through the content provider. Each fill call first installs a "group.new" group marker
 * and a fresh submenu appended to it. It then adds one NewAction per creatable class: every class
 * returned as derived from BObject when the provider's class is BObject's descriptor or the root
 * folder is selected, and otherwise the provider's own class unless that is AObject's descriptor.
 * The two-argument variant puts a given folder action and a separator first, and adds the
 * single-class entry only while that folder action is enabled.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.NewAction;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.actions.ActionGroup;

/**
 * New actions group
 */
public class NewActionGroup extends ActionGroup {

	IObjectsContentProvider objectsContentProvider;
	
	/**
	 * Submenu that is recreated by each fill call; the NewAction entries go here rather than into
	 * the menu passed in.
	 */
	IMenuManager newManager;

	
	/**
	 * Creates new instance of <code>NewActionGroup</code>.
	 */
	public NewActionGroup(IObjectsContentProvider objectsContentProvider) {
		super();
		this.objectsContentProvider = objectsContentProvider;
	}

	public NewActionGroup() {
		super();
	}

	public void setObjectsContentrovider(IObjectsContentProvider objectsContentProvider) {
		this.objectsContentProvider = objectsContentProvider;
	}

	/**
	 * @see ActionGroup#fillContextMenu(IMenuManager)
	 */
	public void fillContextMenu(IMenuManager menu) {		
		initNewManager(menu);
		
		// Without a provider, adapter or connection no repository descriptor can be reached, so
		// the submenu stays empty but is still attached to the menu.
		if((objectsContentProvider != null) && 
				(objectsContentProvider.getDynamicSpaceAdapter() != null) &&
				(objectsContentProvider.getDynamicSpaceAdapter().getConnection() != null))
		{
			IRepositoryDescriptor repoDescriptor = objectsContentProvider.getDynamicSpaceAdapter().getConnection().getRepositoryDescriptor();
			IClassDescriptor bObjectClassDescriptor = repoDescriptor.getClassDescriptor(BObject.class);

			// The root-folder check runs only when the provider's class is not BObject's
			// descriptor, and it casts the provider to FolderObjectsContentProvider, so that path
			// requires that provider type.
			if((objectsContentProvider.getClassDescriptor() != null) &&
					(objectsContentProvider.getClassDescriptor().equals(bObjectClassDescriptor) || isRootFolderSelected())) {

				// One entry is added per descriptor returned, in the order returned.
				IClassDescriptor[] subTypes = repoDescriptor.getDeepDerivedClasses(bObjectClassDescriptor);
			
				for(int i = 0; i< subTypes.length; i++) {
					newManager.add(new NewAction(objectsContentProvider, subTypes[i]));
				}
					
			} else if (objectsContentProvider.getClassDescriptor() != null) {
			    IClassDescriptor aObjectClassDescriptor = repoDescriptor.getClassDescriptor(AObject.class);				
				// AObject's own class never gets a New entry.
				if (!objectsContentProvider.getClassDescriptor().equals(aObjectClassDescriptor)) {
					newManager.add(new NewAction(objectsContentProvider, objectsContentProvider.getClassDescriptor()));
				}				
			}
		}
				
	}
	
	/**
	 * Fills the new menu with the given action followed by the new object actions
	 */
	public void fillContextMenu(IMenuManager menu, IAction newFolderAction) {
		initNewManager(menu);
		newManager.add(newFolderAction);
		// The separator is added only when a provider exists, so with no provider the submenu
		// holds just the folder action.
		if(objectsContentProvider != null) {			
			newManager.add(new Separator());
			
			if((objectsContentProvider != null) && 
					(objectsContentProvider.getDynamicSpaceAdapter() != null) &&
					(objectsContentProvider.getDynamicSpaceAdapter().getConnection() != null))
			{
				IRepositoryDescriptor repoDescriptor = objectsContentProvider.getDynamicSpaceAdapter().getConnection().getRepositoryDescriptor();
				IClassDescriptor bClassDescriptor = repoDescriptor.getClassDescriptor(BObject.class);

				if((objectsContentProvider.getClassDescriptor() != null) &&
						(objectsContentProvider.getClassDescriptor().equals(bClassDescriptor) || isRootFolderSelected())) {					
					
					IClassDescriptor[] subTypes = repoDescriptor.getDeepDerivedClasses(bClassDescriptor);
				
					for(int i = 0; i< subTypes.length; i++) {
						newManager.add(new NewAction(objectsContentProvider, subTypes[i]));
					}
						
				} else if (objectsContentProvider.getClassDescriptor() != null){
					if (!objectsContentProvider.getClassDescriptor().equals(repoDescriptor.getClassDescriptor(AObject.class))) {
					    NewAction newAction = new NewAction(objectsContentProvider, objectsContentProvider.getClassDescriptor());
					    // The single-class entry follows the folder action's enablement, read once
					    // while the menu is filled; the BObject subtype entries are not gated this
					    // way.
					    if (newFolderAction.isEnabled()) {
					     newManager.add(newAction);   
					    }
					}
				}
			}
		}
	}

    private void initNewManager(IMenuManager menu) {
        // An anonymous ContributionItem that reports isGroupMarker true acts as a named group, and
        // it must be added before appendToGroup, which finds the group by this same id.
        menu.add(new ContributionItem("group.new") { //$NON-NLS-1$
			public boolean isGroupMarker() {
				return true;
			}
		});
        // The label comes from the plugin resource key NewGroup.label.
        newManager = new MenuManager(WorkplacePlugin.getResourceString("NewGroup.label")); //$NON-NLS-1$		
        menu.appendToGroup("group.new", newManager); //$NON-NLS-1$
    }
	
	/**
	 * True when the provider's folder has no parent, that is, when it is the top of the folder
	 * tree.
	 */
	private boolean isRootFolderSelected(){
		Folder folder = ((FolderObjectsContentProvider) objectsContentProvider).getFolder();
		return folder.getParent() == null;
	}
}
