/*
 * Builds the "group.open" section of a context menu: a group marker followed by an empty submenu
 * whose label comes from the plugin resource "OpenGroup.label".
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.workplace.ui.WorkplacePlugin;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.actions.ActionGroup;

/**
 * Open Action Group class
 * 
 */

public class OpenActionGroup extends ActionGroup {	
	IObjectsContentProvider objectsContentProvider;
    public OpenActionGroup(IObjectsContentProvider objectsContentProvider) {
    	this.objectsContentProvider = objectsContentProvider;
    }

    public void fillContextMenu(IMenuManager menu) {        
        // The marker has to be in the menu before appendToGroup can target "group.open"; as a
        // group marker it shows nothing itself.
        ContributionItem navigateGroup = new ContributionItem("group.open") {
            public boolean isGroupMarker() {
                return true;
            }
        };
        
        menu.add(navigateGroup);
        
        MenuManager navigationMnu = new MenuManager(WorkplacePlugin.getResourceString("OpenGroup.label"));
        menu.appendToGroup("group.open", navigationMnu);
    }
}
