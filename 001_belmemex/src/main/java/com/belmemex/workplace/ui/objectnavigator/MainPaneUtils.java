package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;

import org.eclipse.ui.PlatformUI;

public class MainPaneUtils {
	
	public static void updateFoldersTree(IDynamicSpaceAdapter dsAdapter) {
	    // A null adapter does nothing. Any failure, such as no active page or the editor not being
	    // an ObjectNavigator, is reported through handleException.
	    try {
	        //refreshes the folders of the editor opened for this adapter in the active workbench window
	        if(dsAdapter != null) {
	            ((ObjectNavigator)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().
	                    findEditor(dsAdapter)).getMainPane().refreshFolders();
	        }
        } catch (Exception e) {
            WorkplacePlugin.handleException("Exception has occured", e);
        }
	}	
}
