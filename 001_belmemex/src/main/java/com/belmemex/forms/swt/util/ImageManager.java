/*
 * Produces a new SWT Image of the requested size from a source image. When either dimension
 * differs, the pixel data is scaled. When both match, the source is drawn through a GC onto a
 * blank image that has the same depth, palette and transparent pixel. The result is always a new
 * image, separate from the source.
 */
package com.belmemex.forms.swt.util;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;

public class ImageManager {
   public static Image resizeImage(Image srcImage, int width, int height) {
	   
      int srcImgHeight = srcImage.getBounds().height;
      int srcImgWidth = srcImage.getBounds().width;
      
      Image newImage = null;

      // Example: a 32x32 source asked for 16x16 takes the scaling branch; asked for 32x32, it
      // takes the copy branch.
      if ((srcImgHeight != height) || (srcImgWidth != width))	{
	      ImageData imgData = srcImage.getImageData();
	      ImageData newImgData = imgData.scaledTo(width, height);
	      newImage = new Image(null, newImgData);
      } else {
         // Same size: copy onto a fresh image whose pixels are first filled with the transparent pixel.
         PaletteData pltData = srcImage.getImageData().palette;
         int imgdepth = srcImage.getImageData().depth;
      
         ImageData imgData = new ImageData(width, height, imgdepth, pltData);
         imgData.transparentPixel = srcImage.getImageData().transparentPixel;
         
         // Filling is skipped when the new image data has no pixel buffer.
         if (imgData.data.length > 0) {
	         for (int x=0; x< width;x++) {
	            for (int y=0 ; y < height; y++) {
	               imgData.setPixel(x, y, imgData.transparentPixel);	
	            }
	         
	         }
         }   
         
	      newImage = new Image(null, imgData);

         GC gc = new GC(newImage);
	      // The whole source is drawn into width x height, which in this branch equals the source
	      // size, so no stretching happens.
	      gc.drawImage(srcImage, 0, 0, srcImage.getImageData().width, srcImage.getImageData().height , 0,  0, width, height);
         gc.dispose(); 
      }
            
      return newImage;
   }
}
