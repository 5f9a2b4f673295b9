package com.belmemex.workplace.ui.im.impl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A warning shown as an icon with a wrapping message beside it.
 */
public class WarningPanel extends AbstractWarningPanel
{

	private Label imageLabel;
	private Label messageLabel;

	public WarningPanel(Composite parent, String message, Image image)
	{
		super(parent, SWT.NONE, image, message, "", null, null, SWT.DEFAULT);
		buildControl(this);
	}

	void buildControl(Composite parent)
	{
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);

		imageLabel = new Label(parent, SWT.NONE);
		imageLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		if (getImage() != null)
			imageLabel.setImage(getImage());

		messageLabel = new Label(parent, SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		data.widthHint = getWidthHint();
		messageLabel.setLayoutData(data);
		if (getMessage() != null)
			messageLabel.setText(getMessage());
		if (getMessageFont() != null)
			messageLabel.setFont(getMessageFont());
	}

	/**
	 * Sets the width the message wraps at and lays the panel out again.
	 * 
	 * @param widthHint width of the message in pixels
	 */
	public void setMessageWidthHint(int widthHint)
	{
		setWidthHint(widthHint);
		((GridData) messageLabel.getLayoutData()).widthHint = widthHint;
		layout(true);
	}

	public Object getControl()
	{
		return this;
	}
}
