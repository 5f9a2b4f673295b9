package com.belmemex.workplace.ui.im.impl;

import com.belmemex.workplace.services.analyzer.ChatSmiley;
import com.belmemex.workplace.services.analyzer.IMessageElement;
import com.belmemex.workplace.ui.ImageFactory;

import java.util.Map;

import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;

/**
 * Paints the smileys of a styled text. Each smiley takes the place of one character whose style
 * range reserves the room of the picture; the map gives the smiley at that character's offset.
 * Other message elements in the map are left to the text.
 */
public class SmilePaintListener implements PaintObjectListener {

	/** Message elements by text offset; shared with the owner, which keeps it up to date. */
	private Map<Integer, IMessageElement> picsMap;

	public SmilePaintListener(Map<Integer, IMessageElement> picsMap) {
		this.picsMap = picsMap;
	}

	public void paintObject(PaintObjectEvent event) {
		StyleRange style = event.style;
		IMessageElement element = picsMap.get(Integer.valueOf(style.start));
		if (element instanceof ChatSmiley) {
			Image image = ImageFactory.getImage(((ChatSmiley) element).getFilePath());
			if (image != null && !image.isDisposed()) {
				// The picture stands on the base line of the line it is drawn in.
				int y = event.y + event.ascent - style.metrics.ascent;
				event.gc.drawImage(image, event.x, y);
			}
		}
	}
}
