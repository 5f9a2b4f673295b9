/*
 * On release of the left button over a StyledText, this opens the link under the caret. An
 * external link passes its presentation text to MessageElementHelper.processExternalLinkAction. An
 * object link passes its dynamic-space id, object id and the text area's shell to
 * processBelmemexObjectLinkAction. A release that ends with text selected counts as a drag and
 * opens nothing. The offset-to-element map has the same layout as the one LinkHoverListener uses.
 */
package com.belmemex.workplace.ui.im.impl;

import com.belmemex.workplace.services.analyzer.BelmemexObjectLinkElement;
import com.belmemex.workplace.services.analyzer.IMessageElement;
import com.belmemex.workplace.services.analyzer.LinkMessageElement;
import com.belmemex.workplace.services.analyzer.MessageElementHelper;

import java.util.Map;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;

public class LinkMouseListener implements MouseListener {
	private boolean mouseDown = false;
	private boolean dragEvent = false;
	/**
	 * This field only supplies the shell for object links; the clicked widget itself is read from
	 * each event.
	 */
	StyledText textArea;

	private Map<Integer, IMessageElement> linkMap;
	

	public LinkMouseListener(StyledText textArea, Map<Integer, IMessageElement> linkMap) {
		this.linkMap = linkMap;
		this.textArea = textArea;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {

	}

	@Override
	public void mouseDown(MouseEvent e) {
	}

	@Override
	public void mouseUp(MouseEvent e) {
		mouseDown = false;
		// only the left mouse button opens links
		if(e.button != 1 ) {
			return;
		}
		StyledText messageTextArea = (StyledText) e.widget;
		// The caret offset stands in for the click position, because StyledText has already moved
		// the caret when the button was pressed.
		int offset = messageTextArea.getCaretOffset();
		// A non-empty selection means the user dragged to select text, so the release must not
		// also open a link.
		if(messageTextArea.getSelectionCount() > 0){
			dragEvent = true;
		}
		if(dragEvent){
			// The flag is cleared here so that the next plain click can open links again.
			dragEvent = false;
		}else {
			if(messageTextArea.getCharCount() > offset 
					&& messageTextArea.getStyleRangeAtOffset(offset) != null) {
				// The range check includes the start and excludes the end. The first matching
				// element of a known link type is acted on, and matching elements of other types
				// are skipped.
				for(Integer linkPos : linkMap.keySet()) {
					IMessageElement elem = linkMap.get(linkPos);
					String string = elem.getPresentationString();
					if(linkPos <= offset && linkPos + string.length() > offset){
						if(elem instanceof LinkMessageElement){
							MessageElementHelper.processExternalLinkAction(string);
							break;
						}else if(elem instanceof BelmemexObjectLinkElement){
							BelmemexObjectLinkElement linkElem = (BelmemexObjectLinkElement)elem;
							MessageElementHelper.processBelmemexObjectLinkAction(linkElem.getDynamicSpaceId(), linkElem.getObjectId(),textArea.getShell());
							break;
						}
					}
				}
				// The cursor is reset after any click on styled text, whether or not a link was
				// opened.
				messageTextArea.setCursor(null);
				return;
			}
		}
	}

}
