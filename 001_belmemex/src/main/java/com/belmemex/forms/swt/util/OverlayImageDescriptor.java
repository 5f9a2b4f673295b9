/*
 * Composes two SWT images into one JFace image descriptor: the underlay is drawn at the origin and
 * the overlay on top of it, offset by getDX and getDY. The canvas takes the larger width and
 * larger height of the two images, or the size of whichever one is non-null; with both null it is
 * 0x0. A null image is simply not drawn.
 */
package com.belmemex.forms.swt.util;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class OverlayImageDescriptor extends CompositeImageDescriptor {

    private Image underlayImage;
    private Image overlayImage;

    public OverlayImageDescriptor(Image underlay, Image overlay)
    {
        underlayImage = underlay;
        overlayImage = overlay;
    }

    protected void drawCompositeImage(int width, int height)
    {
    	if ( underlayImage != null )
    		drawImage(underlayImage.getImageData(), 0, 0);

    	if ( overlayImage != null )
    		drawImage(overlayImage.getImageData(), getDX(), getDY());
    }

    protected Point getSize()
    {
    	Point imgSize = new Point(0, 0);
    	if ( underlayImage != null ) {
        	if ( overlayImage != null )
        	{
        		// Example: an underlay of 32x16 and an overlay of 16x24 give a 32x24 canvas.
        		int width = Math.max(underlayImage.getImageData().width, overlayImage.getImageData().width);
        		int height = Math.max(underlayImage.getImageData().height, overlayImage.getImageData().height);
        		imgSize = new Point(width, height);
        	}
        	else
        		imgSize = new Point(underlayImage.getImageData().width, underlayImage.getImageData().height);
    	}
    	else if ( overlayImage != null )
    		imgSize = new Point(overlayImage.getImageData().width, overlayImage.getImageData().height);
    	
    	return imgSize;
    }

    protected int getDX()
    {
		int dX = 0;
    	// The offset is half of the underlay's extra width, and only when the underlay is wider.
    	// Example: widths 32 and 16 give 8. Otherwise the offset is 0, so the overlay starts at
    	// the left edge.
    	if ( ((underlayImage != null) && ( overlayImage != null )) &&
    		(underlayImage.getImageData().width > overlayImage.getImageData().width) )
			dX = (underlayImage.getImageData().width - overlayImage.getImageData().width) / 2;
    	
    	return dX;
    }
    
    protected int getDY()
    {
		int dY = 0;
    	// The same rule applied to height, using integer division. Example: heights 15 and 8 give
    	// 7 / 2 = 3.
    	if ( ((underlayImage != null) && ( overlayImage != null )) &&
    		(underlayImage.getImageData().height > overlayImage.getImageData().height) )
    		dY = (underlayImage.getImageData().height - overlayImage.getImageData().height) / 2;
    	
    	return dY;
    }
}
