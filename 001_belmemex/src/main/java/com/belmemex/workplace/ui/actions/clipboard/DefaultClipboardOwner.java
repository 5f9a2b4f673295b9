/*
 * AWT clipboard owner that drops its listed entries from the object buffer and refreshes its
 * viewer when another party takes the clipboard. The actions create it first and attach the
 * buffered entries afterwards with setObjectsToRemove.
 */
package com.belmemex.workplace.ui.actions.clipboard;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Display;

public class DefaultClipboardOwner implements ClipboardOwner {

	private List<IClipboardObject> objectsToRemove;
	private StructuredViewer viewer;

	public DefaultClipboardOwner(List<IClipboardObject> objectsToRemove, StructuredViewer viewer) {
		this.objectsToRemove = objectsToRemove;
		this.viewer = viewer;
	}

	public List<IClipboardObject> getObjectsToRemove() {
		return objectsToRemove;
	}

	public void setObjectsToRemove(List<IClipboardObject> objectsToRemove) {
		this.objectsToRemove = objectsToRemove;
	}

	public StructuredViewer getViewer() {
		return viewer;
	}

	public void setViewer(StructuredViewer viewer) {
		this.viewer = viewer;
	}

	public void lostOwnership(Clipboard clipboard, Transferable transferable) {

		if (objectsToRemove != null) {
			ObjectBuffer.removeAll(objectsToRemove);
		}
		// The refresh is posted to the SWT display thread because widgets may only be touched
		// there, and the viewer is read and checked when the runnable runs, since by then it may
		// be gone or disposed.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (viewer != null) {
					if (!viewer.getControl().isDisposed()) {
						viewer.refresh();
					}
				}
			}
		});
	}
}
