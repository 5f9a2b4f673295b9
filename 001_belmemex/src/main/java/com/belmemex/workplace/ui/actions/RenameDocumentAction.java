/*
 * Variant of the object rename dialog that edits the "name" property and shows a fixed document
 * title instead of the class name.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.ui.WorkplacePlugin;

public class RenameDocumentAction extends RenameAction {
    
    @Override
    protected void init(){
        nameProperty = "name";
        super.init();
    }

    @Override
    protected String createDialogTitle(BObject object) {
        return WorkplacePlugin.getResourceString("RenameDocumentAction.title");
    }
}
