/*
 * Holds either an operating-system program or a program-based editor descriptor, with the name,
 * icon and optional path used to show and start it. Its constructors fill these fields from
 * whichever type is given; any other type leaves the defaults: a null launcher, empty name and
 * path, and no image. `launch` then dispatches on the same type to start the launcher with a file
 * path.
 */
package com.belmemex.workplace.ui.documents;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.misc.ExternalEditor;
import org.eclipse.ui.internal.registry.EditorDescriptor;

/**
 * This class is wrapper for <code>org.eclipse.swt.program.Program</code> and
 * <code>org.eclipse.ui.internal.registry.EditorDescriptor</code>
 * 
 */
public class ProgramWrapper {

	// the wrapped Program or EditorDescriptor
	private Object launcher = null;

	// the program name to show
	private String launcherName = "";
	// program image
	private Image launcherImage = null;
	// program path
	private String launcherPath = "";
	/*
	 * Initialize <code>ProgramWrapper</code> type
	 */
	public ProgramWrapper(Object type) {
		// The image is created only when the program supplies image data, so it can stay null. The
		// wrapper owns the new image, and the dialog's `close` disposes it.
		if (type instanceof Program) {
			setLauncher(type);
			Program program = (Program) type;
			setLauncherName(program.getName());
			ImageData imageData = program.getImageData();
			if (imageData != null)
				setLauncherImage(new Image(Display.getDefault(), imageData));
		} else if (type instanceof EditorDescriptor) {
			setLauncher(type);
			EditorDescriptor desc = (EditorDescriptor) type;
			setLauncherName(desc.getLabel());
			// This creates a new image from the descriptor's image descriptor, which the wrapper
			// owns as well.
			setLauncherImage(desc.getImageDescriptor().createImage());
		}
	}

	/*
	 * Initialize <code>ProgramWrapper</code> type
	 */
	public ProgramWrapper(Object type, String launchPath) {
		// Same as the one-argument constructor, but it also records the path. The path is stored
		// only for the two recognized types, and otherwise stays empty.
		if (type instanceof Program) {
			setLauncher(type);
			Program program = (Program) type;
			setLauncherName(program.getName());
			ImageData imageData = program.getImageData();
			if (imageData != null) {
				setLauncherImage(new Image(Display.getDefault(),imageData));
			}
			setLauncherPath(launchPath);
		} else if (type instanceof EditorDescriptor) {
			setLauncher(type);
			EditorDescriptor desc = (EditorDescriptor) type;
			setLauncherName(desc.getLabel());
			setLauncherImage(desc.getImageDescriptor().createImage());
			setLauncherPath(launchPath);
		}
	}

	/**
	 * Return the type wrapped by this wrapper.
	 * 
	 */
	public Object getLauncher() {

		return launcher;
	}

	private void setLauncher(Object launcher) {
		this.launcher = launcher;
	}

	/**
	 * Launch <b>launcher</b> with the given file path.
	 * 
	 */

	public boolean launch(String program) {

		// A wrapper built from an unrecognized type has no launcher and can never launch.
		if (this.launcher == null)
			return false;
		Object type = getLauncher();
		if (type instanceof Program) {
			Program p = (Program) type;
//			true, if the extension program was started successfully
			return p.execute(program);
		} else if (type instanceof EditorDescriptor) {
			try {
				EditorDescriptor desc = (EditorDescriptor) type;
				IPath path = Path.fromOSString(program);
				// Opens the given file with the external editor; `true` means the open call did
				// not throw.
				ExternalEditor part = new ExternalEditor(path, desc);
				part.open();
				return true;
			} catch (CoreException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	public String getLauncherName() {
		return launcherName;
	}

	public void setLauncherName(String launcherName) {
		this.launcherName = launcherName;
	}

	public void setLauncherImage(Image launcherImage) {
		this.launcherImage = launcherImage;
	}

	public Image getLauncherImage() {
		return launcherImage;

	}

	public String getLauncherPath() {
		return launcherPath;
	}

	public void setLauncherPath(String launcherPath) {
		this.launcherPath = launcherPath;
	}

	
	
}
