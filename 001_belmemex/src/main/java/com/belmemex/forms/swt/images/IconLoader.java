/*
 * Loads image files that sit next to this class on the class path and keeps each created SWT Image
 * in a static map keyed by file name. getImageDescriptor returns a new descriptor on every call.
 * getImage returns the stored Image, or creates and stores one on the first request.
 */
package com.belmemex.forms.swt.images;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class IconLoader {
	protected static Map imageMap = new HashMap();
	
	// Left - Right buttons
	public static final String IMG_FIRST="first.gif";
	public static final String IMG_LAST="last.gif";
	public static final String IMG_LEFT="left.gif";
	public static final String IMG_RIGHT="right.gif";

	public static ImageDescriptor getImageDescriptor(String name) {
		
		return ImageDescriptor.createFromFile(IconLoader.class, name);
	}

	public static Image getImage(String name) {
		Image image = null;
		// A stored entry is reused only when it really is an Image. Otherwise a new image is
		// created and replaces the entry.
		if (imageMap.containsKey(name) && imageMap.get(name) instanceof Image) {
			image = (Image) imageMap.get(name);
		} else {
			ImageDescriptor imgDsc = ImageDescriptor.createFromFile(IconLoader.class, name);
			if (imgDsc != null) {
				image = imgDsc.createImage();
				imageMap.put(name, image);
			}
		}		
		return image;
	}
}
