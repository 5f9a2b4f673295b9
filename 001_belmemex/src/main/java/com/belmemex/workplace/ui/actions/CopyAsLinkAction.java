/*
 * Puts the objects of a structured selection, handed in through setSelection, into the shared
 * ObjectBuffer when the action runs; its label comes from the plugin's resource strings.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.objectnavigator.ObjectBuffer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;

public class CopyAsLinkAction extends Action {
    private IStructuredSelection selection;

    public CopyAsLinkAction() {
        setText(WorkplacePlugin.getResourceString("CopyAsLinkAction.text"));
    }

    @Override
    public void run() {

        // An empty selection leaves ObjectBuffer untouched; setSelection must come before run,
        // which reads the field directly.
        if (!selection.isEmpty()) {
        	ObjectBuffer.putObjects(selection.toList());
        }
    }

    public IStructuredSelection getSelection() {
        return selection;
    }

    public void setSelection(IStructuredSelection selection) {
        this.selection = selection;
    }
}
