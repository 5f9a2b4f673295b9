/*
 * Runs an action when the mouse is double-clicked, using the selection of the object returned by
 * access$2 at that moment.
 */
package com.belmemex.workplace.ui.objectnavigator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

final class FirstDoubleClickListener extends MouseAdapter {
	final ObjectsPane pane;

    FirstDoubleClickListener(ObjectsPane pane) {
        this.pane = pane;
    }
	
	public void mouseDoubleClick(MouseEvent e) {
			// The selection is set before run so the action sees it. The cast throws
			// ClassCastException if the selection is not an IStructuredSelection.
			ObjectsPane.access$8(pane).setSelection((IStructuredSelection) ObjectsPane.access$2(pane)
					.getSelection());
			ObjectsPane.access$8(pane).run();

	};

}
