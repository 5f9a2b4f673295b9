package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.ui.WorkplacePlugin;

/**
 * Renames through the "name" property, with " Link" appended to the dialog title.
 */
public class RenameLinkAction extends RenameAction {
    
	private static final String SUFFIX_LINK = " Link";
	
    @Override
    protected void init(){
        // Must be assigned before super.init(), which runs from the base constructor.
        nameProperty = "name";
        super.init();
    }
    
    @Override
    protected String createDialogTitle(BObject object) {
    	return WorkplacePlugin.getResourceString("RenameAction.title") + SUFFIX_LINK;
    }
}
