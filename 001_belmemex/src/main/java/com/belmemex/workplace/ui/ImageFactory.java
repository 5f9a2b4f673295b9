package com.belmemex.workplace.ui;

import com.belmemex.forms.swt.util.OverlayImageDescriptor;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;

/**
 * The ImageFactory provides access to all images used in the 
 * plugin. Images are maintained in an ImageRegistry. 
 */
public class ImageFactory {

	// Maintain a reference to the ImageRegistry
    private static ImageRegistry imageRegistry = null;

    static {
        // Runs once when the class is first used, so the plugin instance must already exist by
        // then.
        imageRegistry = WorkplacePlugin.getDefault().getImageRegistry();
    }

	//---------------------------------------------
	// API
	//---------------------------------------------

	/**
	 * For the given path, get the SWT Image.
	 * 
	 * @param path Path of the image.
	 * @return SWT Image.
	 */
	public static Image getImage(String path) {

		Image image = imageRegistry.get(path);

		if (image == null) {
			ImageDescriptor descriptor = getImageDescriptor(path);

			if (descriptor != null) {
				// The registry creates the image from the descriptor cached above and owns it from
				// then on, so later calls return the same image.
				image = imageRegistry.get(path);

				if (image == null) {
					// This should only happen if there was an error when creating
					// the ImageDescriptor 
					System.err.println(ImageFactory.class + ": error creating image for " + path);
				}
			}
		}

		return image;
	}

	/**
	 * For the given path, get the ImageDescriptor.
	 * 
	 * @param path Path of the image.
	 * @return ImageDescriptor.
	 */
	public static ImageDescriptor getImageDescriptor(String path) {

        ImageDescriptor descriptor = imageRegistry.getDescriptor(path);

        if (descriptor == null) {
            descriptor = create(path);
            // Caching the descriptor lets later calls find it without building the URL again.
            imageRegistry.put(path, descriptor);
        }

		return descriptor;
	}

	/**
	 * For the given path, get the title area image of a dialog: the image centred on the
	 * standard JFace title banner.
	 * 
	 * @param path Path of the image.
	 * @return SWT Image, shared through the registry; the caller must not dispose it.
	 */
	public static Image getBannerImage(String path) {
		return getBannerImage(path, JFaceResources.getImage(TitleAreaDialog.DLG_IMG_TITLE_BANNER));
	}

	/**
	 * For the given path, get the image centred on the given banner.
	 * 
	 * @param path Path of the image.
	 * @param banner The banner drawn under the image; without one the image itself is returned.
	 * @return SWT Image, shared through the registry; the caller must not dispose it.
	 */
	public static Image getBannerImage(String path, Image banner) {
		Image image = getImage(path);
		if (banner == null || image == null) {
			return image;
		}
		// One banner per image path and banner, created once.
		String key = "banner:" + banner.hashCode() + ":" + path;
		Image bannerImage = imageRegistry.get(key);
		if (bannerImage == null) {
			imageRegistry.put(key, new OverlayImageDescriptor(banner, image));
			bannerImage = imageRegistry.get(key);
		}
		return bannerImage;
	}

	/**
	 * Get a new title area image made of the given image centred on the standard JFace title
	 * banner.
	 * 
	 * @param image The image to place on the banner.
	 * @return A new SWT Image, which the caller must dispose.
	 */
	public static Image getBannerImageFromImage(Image image) {
		Image banner = JFaceResources.getImage(TitleAreaDialog.DLG_IMG_TITLE_BANNER);
		return new OverlayImageDescriptor(banner, image).createImage();
	}

    //---------------------------------------------
    // Helper
    //---------------------------------------------
	
    /**
     * Creates a new ImageDescriptor from the given path.
     * @param path Path of the image.
     * @return ImageDescriptor The new descriptor.
     */
    private static ImageDescriptor create(String path) {

        ImageDescriptor descriptor;
        
        try {

            URL url = WorkplacePlugin.getDefault().getBundle().getEntry("icons/");
            // The path is resolved against the bundle's icons/ folder, so "obj16/space.gif" gives
            // icons/obj16/space.gif.
            url = new URL(url, path);
            descriptor = ImageDescriptor.createFromURL(url);

        } catch (MalformedURLException e) {
            // A malformed path yields null, which getImage then returns as a null image.
            descriptor = null;
        }

        return descriptor;
    }

}
