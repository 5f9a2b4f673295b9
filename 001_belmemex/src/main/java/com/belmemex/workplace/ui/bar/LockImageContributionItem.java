package com.belmemex.workplace.ui.bar;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.util.UIPropertiesHelper;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.swt.widgets.Composite;

/**
 * Defines a contribution item for the lock image in the statusbar.
 * 
 */
public class LockImageContributionItem extends ContributionItem {

	private static final String ID = "com.belmemex.workplace.ui.LockImageContributionItem";

	/**
	 * C'tor
	 */
	public LockImageContributionItem() {
		// The ID identifies this item within the status line manager.
		super(ID);
	}

	/**
	 * Adds the label to the status bar
	 * 
	 * @param parent
	 *            The parent composite typed {@link Composite}.
	 */
	@Override
	public void fill(Composite parent) {
		super.fill(parent);

		CLabel lockLabel = new CLabel(parent, SWT.NONE);
		lockLabel.setToolTipText(UIPropertiesHelper
				.getProperty("statusline.lock.image.tooltip"));
		// Fetched from ImageFactory with getImage; unlike the bin label, this item creates no
		// image itself.
		Image image = ImageFactory.getImage(UIPropertiesHelper
				.getProperty("statusline.lock.image.name"));
		lockLabel.setBackground(image);
		// The size hints match the image so the whole background shows.
		StatusLineLayoutData data = new StatusLineLayoutData();
		data.heightHint = image.getBounds().height;
		data.widthHint = image.getBounds().width;
		lockLabel.setLayoutData(data);

	}
}
