package com.belmemex.forms.swt.util;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * Base image with small overlay images in its corners, drawn at a fixed size. The rows of the
 * overlay array name the corners: row 0 top right, row 1 bottom right, row 2 bottom left,
 * row 3 top left. The images of one row are placed side by side, starting at the corner and
 * going inwards. Null rows and null entries are skipped, and so is a missing base image.
 */
public class OverlayIcon extends CompositeImageDescriptor {

    private static final int TOP_RIGHT = 0;
    private static final int BOTTOM_RIGHT = 1;
    private static final int BOTTOM_LEFT = 2;
    private static final int TOP_LEFT = 3;

    private ImageDescriptor base;
    private ImageDescriptor[][] overlays;
    private Point size;

    /**
     * @param base the image drawn at the top left corner, under the overlays
     * @param overlays overlay images by corner, see the class comment
     * @param size size of the composed image
     */
    public OverlayIcon(ImageDescriptor base, ImageDescriptor[][] overlays, Point size) {
        this.base = base;
        this.overlays = overlays;
        this.size = size;
    }

    protected void drawCompositeImage(int width, int height) {
        ImageData baseData = getData(base);
        if (baseData != null)
            drawImage(baseData, 0, 0);

        if (overlays == null)
            return;
        for (int corner = 0; corner < overlays.length && corner <= TOP_LEFT; corner++) {
            if (overlays[corner] != null)
                drawCorner(corner, overlays[corner]);
        }
    }

    /**
     * Draws the images of one corner next to each other, the first one in the corner itself.
     */
    private void drawCorner(int corner, ImageDescriptor[] images) {
        boolean right = (corner == TOP_RIGHT || corner == BOTTOM_RIGHT);
        boolean bottom = (corner == BOTTOM_RIGHT || corner == BOTTOM_LEFT);
        int offset = 0;
        for (int i = 0; i < images.length; i++) {
            ImageData data = getData(images[i]);
            if (data == null)
                continue;
            int x = right ? size.x - offset - data.width : offset;
            int y = bottom ? size.y - data.height : 0;
            drawImage(data, x, y);
            offset += data.width;
        }
    }

    private ImageData getData(ImageDescriptor descriptor) {
        return descriptor != null ? descriptor.getImageData() : null;
    }

    protected Point getSize() {
        return size;
    }
}
