package com.belmemex.workplace.ui.objectnavigator;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Rectangle;

final class MainPaneMouseTrackAdapter 
extends MouseTrackAdapter {
	

	/**
	 * @param mainPane the owning <code>MainPane</code>
	 */
	MainPaneMouseTrackAdapter(MainPane mainPane) {
		this.mainPane = mainPane;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.MouseTrackAdapter#mouseEnter(org.eclipse.swt.events.MouseEvent)
	 */
	@Override
	public void mouseEnter(MouseEvent e) { }

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.MouseTrackAdapter#mouseExit(org.eclipse.swt.events.MouseEvent)
	 */
	@Override
	public void mouseExit(MouseEvent e) {
			// Redraws only when the highlight was on; otherwise leaving the pane does nothing.
			if (mainPane.isTabHighlighted ) {
				mainPane.isTabHighlighted = false ;
				/* Redraw the toggle area at the right edge of the stack */
				Rectangle rect = mainPane.stack.getBounds() ;
				// The toggle area is 7 wide and 10 high and ends 7 pixels before the stack's right
				// edge. With x=0 and width=200, it starts at 186. It must match
				// MainPaneMouseAdapter.
				rect.x = rect.x + rect.width - 7 - 7 ;
				rect.width = 7 ;
				rect.height = 10 ;
				mainPane.stack.redraw(rect.x, rect.y, rect.width, rect.height, false) ;
			}
	}

	/**
	 * MainPane container reference
	 */
	MainPane	mainPane ;
}
