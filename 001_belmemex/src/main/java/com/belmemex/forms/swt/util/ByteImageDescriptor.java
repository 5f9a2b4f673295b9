/*
 * Supplies JFace with image data decoded from a byte array held in memory. A null array is
 * replaced by an empty one, so the field is never null.
 */
package com.belmemex.forms.swt.util;

import java.io.ByteArrayInputStream;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;

public class ByteImageDescriptor extends ImageDescriptor {
	byte[] byteArray;
	
	public ByteImageDescriptor (byte[] imageBytes) {
		if (imageBytes != null) {
			byteArray = imageBytes;
		} else {
			//TODO: What to do here? Define default image?
			byteArray = new byte[0];
		}
	}
	
	/**
	 * Each call decodes the stored bytes again into a new ImageData.
	 */
	public ImageData getImageData() {
		return new ImageData(new ByteArrayInputStream(byteArray));
	}
}
