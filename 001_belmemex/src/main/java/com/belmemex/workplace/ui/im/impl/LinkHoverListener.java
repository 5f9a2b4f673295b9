/*
 * Switches a StyledText's pointer to a hand cursor while the mouse is over a link. The link map
 * goes from a link's start offset to its element, and the length of the element's presentation
 * string gives the span of the link. Styled text that is not a link, and any point outside the
 * text, get the default cursor back. Over unstyled text the cursor is left as it was.
 */
package com.belmemex.workplace.ui.im.impl;

import com.belmemex.workplace.services.analyzer.IMessageElement;

import java.util.Map;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;

public class LinkHoverListener implements MouseMoveListener {

	private boolean mouseDown = false;
	private boolean dragEvent = false;
	private Cursor handCursor;
	/**
	 * The caller's map is stored by reference, so links added to it later are seen on the next
	 * move.
	 */
	private Map<Integer, IMessageElement> linkMap;
	
	public LinkHoverListener(Map<Integer, IMessageElement> linkMap, Cursor handCursor) {
		this.handCursor = handCursor;
		this.linkMap = linkMap;
	}

	
	@Override
	public void mouseMove(MouseEvent event) {
		// The listener must be attached to a StyledText, because the event source is cast to it.
		StyledText messageTextArea = (StyledText) event.widget;
		if(mouseDown){
			if(!dragEvent) {
				messageTextArea.setCursor(null);
			}
			dragEvent = true;
		}else {
			int offset = -1;
			// SWT throws IllegalArgumentException when the point is not over a character; it is
			// swallowed here, which leaves the offset at -1.
			try {
				offset = messageTextArea.getOffsetAtLocation(new Point(event.x,
						event.y));
				// An offset equal to the character count lies past the last character, so it is
				// treated like a miss.
				if(offset >= ((StyledText) event.widget).getCharCount()) {
					offset = -1;
				}
			} catch (IllegalArgumentException e) {
			}
			
			
			if (offset == -1 ) {
				messageTextArea.setCursor(null);
			} else if(messageTextArea.getCharCount() > offset 
					&& messageTextArea.getStyleRangeAtOffset(offset) != null) {
				// The map is scanned linearly, and the first link that covers the offset wins.
				for(Integer linkPos : linkMap.keySet()) {
					// Link ranges include the start but not the end. A link at 10 whose presentation string has 5
					// characters covers offsets 10 to 14.
					if(linkPos <= offset && linkPos + linkMap.get(linkPos).getPresentationString().length() > offset){
						messageTextArea.setCursor(handCursor);
						return;
					}
				}
				// The offset is styled but no link covers it, for example bold text, so the cursor
				// goes back to the default.
				messageTextArea.setCursor(null);
			}
		}
	}

}
