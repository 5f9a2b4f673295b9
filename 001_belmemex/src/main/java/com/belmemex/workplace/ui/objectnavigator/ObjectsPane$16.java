/*
 * Runs an action when the mouse is double-clicked, using the selection of the object returned by
 * access$6 at that moment.
 */
package com.belmemex.workplace.ui.objectnavigator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

final class SecondDoubleClickListener extends MouseAdapter {
	final ObjectsPane pane;

    SecondDoubleClickListener(ObjectsPane pane) {
        this.pane = pane;
    }
	
	public void mouseDoubleClick(MouseEvent e) {
			// The selection is set before run so the action sees it. The cast throws
			// ClassCastException if the selection is not an IStructuredSelection.
			ObjectsPane.access$10(pane).setSelection((IStructuredSelection) ObjectsPane.access$6(pane)
					.getSelection());
			ObjectsPane.access$10(pane).run();

	};

}
