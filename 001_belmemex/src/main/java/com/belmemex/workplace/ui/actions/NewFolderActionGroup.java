/*
 * Builds the "New" submenu of a context menu for one objects content provider. fillContextMenu
 * adds a group marker, attaches a submenu to that group, and then fills the submenu, but only when
 * the provider has a dynamic space adapter with a connection. The fill adds one NewAction for each
 * class that the connection's repository reports as deep-derived from the BObject class
 * descriptor.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.BObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.actions.ActionGroup;

public class NewFolderActionGroup extends ActionGroup {
	
	IObjectsContentProvider objectsContentProvider;

	public NewFolderActionGroup(IObjectsContentProvider objectsContentProvider) {
		
		this.objectsContentProvider = objectsContentProvider;
		
	}
	
    /**
     * Adds entries for new objects to the passed menu.
     * 
     * @param manager the menu manager
     */
    public void fillContextMenu(IMenuManager manager) {
    	
    	// The marker has to be added before the appendToGroup call below, which finds the group by
    	// this same "group.new" id.
    	manager.add(
	            new ContributionItem("group.new") {
	                public boolean isGroupMarker() {
	    				return true;
	    			}
	            });
		
		// The submenu is attached even when the null checks below fail, so it can appear with no
		// entries.
		IMenuManager newMenu = new MenuManager(WorkplacePlugin.getResourceString("NewGroup.label"));
		
		manager.appendToGroup("group.new", newMenu);
		
    	if(objectsContentProvider!=null && objectsContentProvider.getDynamicSpaceAdapter()!=null &&
				objectsContentProvider.getDynamicSpaceAdapter().getConnection()!=null) {
            
            // Allow BObjects to be created.
            
    		IRepositoryDescriptor repositoryDescriptor = 
    			
    			objectsContentProvider.getDynamicSpaceAdapter().getConnection().getRepositoryDescriptor();
    		
    		IClassDescriptor classDescriptor = repositoryDescriptor.getClassDescriptor(BObject.class);
    		            			
    		IClassDescriptor[] classDescriptors = repositoryDescriptor.getDeepDerivedClasses(classDescriptor);
            
            // Each NewAction takes its label and icon from its own class descriptor in its
            // constructor.
            for(int i=0; i<classDescriptors.length; i++) {
                
            	newMenu.add(new NewAction(objectsContentProvider, classDescriptors[i]));
            	
           	}
            
    	}
            
    }

}
