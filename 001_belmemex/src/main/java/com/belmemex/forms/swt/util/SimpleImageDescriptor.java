/*
 * Wraps image data that is already decoded as a JFace ImageDescriptor, and returns that same
 * instance from every getImageData call.
 */
package com.belmemex.forms.swt.util;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;

public class SimpleImageDescriptor extends ImageDescriptor {
	ImageData imageData;
	
	public SimpleImageDescriptor (ImageData imgData) {
		imageData = imgData;
	}
	
	public ImageData getImageData() {
		return imageData;
	}

}
