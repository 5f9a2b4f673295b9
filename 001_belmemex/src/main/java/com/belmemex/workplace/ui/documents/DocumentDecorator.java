/*
 * Supplies the type label, 16- and 32-pixel icons and color that the UI shows for document
 * objects. Icons come from the operating-system program registered for the document's file
 * extension, found through DocumentWrapper. Each icon is resized once and cached per program name.
 * When no program or icon data exists, the generic BObjectClassDecorator answers instead. Cached
 * images stay alive until dispose frees them.
 */
package com.belmemex.workplace.ui.documents;

import com.belmemex.forms.swt.util.ImageManager;
import com.belmemex.models.base.BObject;
import com.belmemex.workplace.services.BObjectClassDecorator;
import com.belmemex.workplace.services.IClassDecorator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.PlatformUI;

public class DocumentDecorator implements IClassDecorator {


	private static final int IMAGE_WIDTH = 16;
	private static final int IMAGE_HEIGHT = 16;
	private static final int IMAGE_WIDTH32 = 32;
	private static final int IMAGE_HEIGHT32 = 32;

	/**
	 * Caches keyed by launcher name, one per icon size; programs that report the same name share
	 * one icon.
	 */
	private Map<Object, Image> launcherImages = new HashMap<Object, Image>();
	private Map<Object, Image> launcherImages32 = new HashMap<Object, Image>();

	public DocumentDecorator() {
	}

	/**
	 * Example: a class caption "Document" and a launcher named "Editor" give "Document/Editor";
	 * without a launcher only the caption is returned.
	 */
	public String getResourceType(BObject object) {
		StringBuffer sb = new StringBuffer();
		DocumentWrapper wrapper = DocumentWrapper.wrap(object);
		sb.append(wrapper.getClassCaption());
		Program launcher = wrapper.getLauncher();
		if (launcher != null) {
			sb.append('/');
			sb.append(launcher.getName());
		}
		return sb.toString();
	}

	public Image getResourceImage(BObject object) {
		Image result = null;
		DocumentWrapper wrapper = DocumentWrapper.wrap(object);
		Program launcher = wrapper.getLauncher();
		if (launcher != null) {
			result = getLauncherImage(launcher);
		}

		// return default icon of class
		if (result == null) {
			return new BObjectClassDecorator().getResourceImage(object);
		}
		return result;
	}

	private Image getLauncherImage(Program program) {
		Image image = null;
		String launcherName = program.getName();
		if (launcherImages.containsKey(launcherName)) {
			image = launcherImages.get(launcherName);
		} else {
			Image program_icon = null;
			ImageData data = program.getImageData();
			// A program without image data yields null and nothing is cached, so the next call
			// asks the program again and the caller falls back to the class icon.
			if(data == null) return null;
			program_icon = new Image(null,	data);
			if (program_icon != null) {
				image =  ImageManager.resizeImage(program_icon,IMAGE_WIDTH,IMAGE_HEIGHT);
				launcherImages.put(launcherName, image);
			}
		}
		return image;
	}

	public Image getResourceImage32(BObject object) {
		Image result = null;
		DocumentWrapper wrapper = DocumentWrapper.wrap(object);
		Program launcher = wrapper.getLauncher();
		if (launcher != null) {
			result = getLauncherImage32(launcher);
		}

		// return default icon of class
		if (result == null) {
			return new BObjectClassDecorator().getResourceImage32(object);
		}
		return result;
	}

	private Image getLauncherImage32(Program program) {
		Image image = null;
		String launcherName = program.getName();
		if (launcherImages32.containsKey(launcherName)) {
			image = launcherImages32.get(launcherName);
		} else {
			Image program_icon = null;
			ImageData data = program.getImageData();
			if(data == null) return null;
			program_icon = new Image(null,	data);
			if (program_icon != null) {
				image =  ImageManager.resizeImage(program_icon,IMAGE_WIDTH32,IMAGE_HEIGHT32);
				launcherImages32.put(launcherName, image);
			}
		}
		return image;
	}
	

	public Cursor getCursor() {
		return null;
	}

	/**
	 * A system color belongs to the display and is not disposed by this class.
	 */
	public Color getForegroundColor() {
		return PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_BLUE);
	}

	/**
	 * Frees every cached image and empties both maps, so a later request rebuilds the icons
	 * instead of returning disposed ones.
	 */
	public void dispose() {
		disposeImages(launcherImages);
		disposeImages(launcherImages32);
	}

	private void disposeImages(Map<Object, Image> images) {
		for (Image image : images.values()) {
			if (image != null && !image.isDisposed()) {
				image.dispose();
			}
		}
		images.clear();
	}

	/**
	 * Property values are delegated to a new BObjectClassDecorator on each call.
	 */
	public String getPropertyValue(String propertyName, BObject object) {
		return new BObjectClassDecorator().getPropertyValue(propertyName, object);
	}


}
