package com.belmemex.workplace.ui.contacts;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Utility class for creating controls used by tabs.
 */
public class ControlUtils {

	/** The Constant HORIZONTAL_DIALOG_UNIT_PER_CHAR. */
	private static final int HORIZONTAL_DIALOG_UNIT_PER_CHAR = 4;

	/**
	 * Creates a push button sized like the standard dialog buttons.
	 * 
	 * @param parent
	 *            the parent
	 * @param label
	 *            the label
	 * @return the button
	 */
	public static Button createButtonLikeApplyOkCancelForFranco(
			Composite parent, String label) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(label);
		button.setFont(JFaceResources.getDialogFont());

		// The GC holds an OS resource, so it is disposed as soon as the font metrics are read.
		GC gc = new GC(parent);
		setButtonLayoutData(button, gc.getFontMetrics());
		gc.dispose();

		return button;
	}

	/**
	 * Sets the button layout data.
	 * 
	 * @param button
	 *            the button
	 * @param fontMetrics
	 *            the font metrics
	 */
	protected static void setButtonLayoutData(Button button,
			FontMetrics fontMetrics) {
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);

		int widthHint = convertHorizontalDLUsToPixels(
				IDialogConstants.BUTTON_WIDTH, fontMetrics);
		// The width hint never goes below what the label needs, so a long label widens the button
		// past the standard width.
		gridData.widthHint = Math.max(widthHint,
				button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(gridData);
	}

	/**
	 * Convert horizontal d lus to pixels.
	 * 
	 * @param dlus
	 *            the dlus
	 * @param fontMetrics
	 *            the font metrics
	 * @return the int
	 */
	protected static int convertHorizontalDLUsToPixels(int dlus,
			FontMetrics fontMetrics) {
		// Null metrics give 0, so the hint falls back to the button's own computed width.
		if (fontMetrics == null) {
			return 0;
		}

		return convertHorizontalDLUsToPixels(fontMetrics, dlus);

	}

	/**
	 * Returns the number of pixels corresponding to the given number of
	 * horizontal dialog units.
	 * 
	 * @param fm
	 *            the font metrics
	 * @param n
	 *            the number of horizontal dialog units
	 * @return the number of pixels
	 */
	public static int convertHorizontalDLUsToPixels(FontMetrics fm, int n) {
		// Adding half a unit before dividing rounds to the nearest pixel. For example, an average
		// width of 6 and 50 DLUs gives (300 + 2) / 4 = 75 pixels.
		return (fm.getAverageCharWidth() * n + HORIZONTAL_DIALOG_UNIT_PER_CHAR / 2)
				/ HORIZONTAL_DIALOG_UNIT_PER_CHAR;
	}

}
