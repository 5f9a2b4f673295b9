/*
 * Relays SWT widget selection events to the ObjectSelectionDialog it was built with, handing both
 * the dialog and the event to the static access$1 method.
 */
package com.belmemex.workplace.ui.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ObjectSelectionDialogSelectionAdapter extends SelectionAdapter
{
    /**
     * Set once in the constructor, so every selection goes to this same dialog.
     */
    final ObjectSelectionDialog dialog;
    
    ObjectSelectionDialogSelectionAdapter(ObjectSelectionDialog objectselectiondialog)
    {
        super();
        dialog = objectselectiondialog;
    }
    
    public void widgetSelected(SelectionEvent selectionevent)
    {
        ObjectSelectionDialog.access$1(dialog, selectionevent);
    }
}
