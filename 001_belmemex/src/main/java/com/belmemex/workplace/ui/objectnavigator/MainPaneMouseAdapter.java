/*
 * Flips the main pane's minimized flag when a click lands in a small box at the stack's right
 * edge, then redraws that box and passes the new flag to the listener.
 */
package com.belmemex.workplace.ui.objectnavigator;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Rectangle;

final class MainPaneMouseAdapter 
extends MouseAdapter {

	/**
	 * @param mainPane the owning <code>MainPane</code>
	 */
	MainPaneMouseAdapter(MainPane mainPane) {
		this.mainPane = mainPane;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.MouseAdapter#mouseDown(org.eclipse.swt.events.MouseEvent)
	 */
	@Override
	public void mouseDown(MouseEvent event) {
		/* Toggle area at the right edge of the stack */
		Rectangle rect = mainPane.stack.getBounds() ;
		// The box starts 14 pixels left of the right edge and is 7 by 10. With x=0 and width=200,
		// it spans x 186 to 193.
		rect.x = rect.x + rect.width - 7 - 7 ;
		rect.width = 7 ;
		rect.height = 10 ;
		if (rect.contains(event.x, event.y)) {
			if (!mainPane.isStackMinimized) {
				mainPane.isStackMinimized = true ;
			} else
				mainPane.isStackMinimized = false ;
			
			mainPane.stack.redraw(rect.x, rect.y, rect.width, rect.height, false) ;					
			mainPane.listener.setRelatedPaneVisible(mainPane.isStackMinimized) ;					
		}
	}
	
	/**
	 * MainPane container reference
	 */
	MainPane	mainPane ;
}
