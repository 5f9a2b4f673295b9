/*
 * Selects all text of one StyledText widget, and is enabled only while the widget holds text.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.ui.WorkplacePlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.StyledText;

public class SelectAllStyledTextAction extends Action {
    
    StyledText inputArea;
    
    public SelectAllStyledTextAction(StyledText inputArea){
        super(WorkplacePlugin.getResourceString("SelectAllAction.label"));
        this.inputArea = inputArea;
        setToolTipText(WorkplacePlugin.getResourceString("SelectAllAction.tooltip"));
        setDescription(WorkplacePlugin.getResourceString("SelectAllAction.description"));
    }

    @Override
    public void run() {
        // The range starts at 0 and spans getCharCount characters, so a 12-character text has all
        // 12 selected.
        inputArea.setSelectionRange(0, inputArea.getCharCount());
    }
    
    @Override
    public boolean isEnabled() {
        return inputArea.getText().length() > 0;
    }
}
