/*
 * Shows the conflict bin's state in the status bar as a label whose background is either the
 * "full" bin image or the parent's background colour. The constructor builds the label and then
 * registers it with the ConflictBinManipulator singleton, which afterwards reports changes through
 * setEmpty. Each background change is queued on the workbench display, and the double-click and
 * tooltip handlers read the shared isEmpty flag when their events fire.
 */
package com.belmemex.workplace.ui.bar;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.conflictbin.ConflictBinManipulator;
import com.belmemex.workplace.ui.conflictbin.ShowConflictBinAction;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * A label to hold the bin image in the status bar
 * 
 */
public class ConflictBinBarLabel extends CLabel {

	private Image fullImage;

	/**
	 * Read when the runnable and the mouse listeners run, not when they are created, so they
	 * follow later setEmpty calls.
	 */
	private boolean isEmpty = false;

	String binToolTip = UIPropertiesHelper
			.getProperty("statusline.bin.image.tooltip");

	public ConflictBinBarLabel(Composite parent, int style) {
		super(parent, style);
		fill(parent);
		ConflictBinManipulator.getInstance().setStatusBarItem(this);
	}

	public void fill(Composite parent) {

		isEmpty = ConflictBinManipulator.getInstance().isEmpty();

		fullImage = ImageFactory.getImageDescriptor(
				UIPropertiesHelper.getProperty("statusline.bin.image.name.full"))
				.createImage();

		setBinImage();

		GridData data = new GridData();
		// The size hints come from the full image even while the bin is empty, so the label keeps
		// one size in both states.
		data.heightHint = fullImage.getBounds().height;
		data.widthHint = fullImage.getBounds().width;
		setLayoutData(data);
		pack();

		addMouseListener(new MouseAdapter() {
			/**
			 * double click events
			 * 
			 * @param e
			 *            the event
			 */
			public void mouseDoubleClick(MouseEvent e) {
				// Double-clicking an empty bin does nothing; only a non-empty bin opens the
				// conflict bin view.
				if (!isEmpty) {
					ShowConflictBinAction action = new ShowConflictBinAction();
					action.run(null);
				}
			}
		});

		addMouseTrackListener(new MouseTrackAdapter() {

			public void mouseEnter(MouseEvent e) {
				if (!isEmpty) {
					setToolTipText(binToolTip);
				} else {
					setToolTipText("");
				}
			}
		});

	}

	/**
	 * Sets if the conflict bin is empty or not
	 * 
	 * @param empty
	 *            true if empty
	 */
	public void setEmpty(boolean empty) {
		// An unchanged value returns early, so repeated calls queue no extra background updates.
		if (empty == isEmpty) {
			return; // no change
		}

		isEmpty = empty;
		setBinImage();
	}

	/**
	 * Sets the image in the label depending on the isEmpty property
	 */
	private void setBinImage() {

		final Runnable runnable = new Runnable() {
			public void run() {
				if (isEmpty) {
					setBackground(getParent().getBackground());
				} else {
					setBackground(fullImage);
				}
			}
		};
		// asyncExec runs the change on the UI thread, so setEmpty may be called from other
		// threads; the runnable reads isEmpty when it runs, not when it is queued.
		PlatformUI.getWorkbench().getDisplay().asyncExec(runnable);

	}

}
