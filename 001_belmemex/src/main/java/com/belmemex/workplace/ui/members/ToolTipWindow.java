/*
 * Shows text in a small window that does not take focus, using the system tooltip colours and an
 * optional fixed position and size. The constructors only record location, message or size.
 * getInitialLocation and getInitialSize return those values when they are set and otherwise fall
 * back to the Window defaults. setMessage changes the label only after createContents has built
 * it; before that it just stores the text for createContents to use.
 */
package com.belmemex.workplace.ui.members;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ToolTipWindow extends Window {

	private String message;
	private Point  location, size;
	private Composite container;
	private Label messageLabel;


	public ToolTipWindow(Shell parentShell, Point location) {

		// Uses an empty message, so the window shows a blank label until setMessage is called.
		this(parentShell, location, "");
	}


	ToolTipWindow(Shell parentShell, Point location, String message) {

		super(parentShell);
		// NO_FOCUS asks SWT not to give the shell focus when it opens.
		this.setShellStyle(SWT.NO_FOCUS);
		this.location = location;
		this.message = message;
	}

	
	ToolTipWindow(Shell parentShell, Point location, Point size) {

		super(parentShell);
		this.setShellStyle(SWT.NO_FOCUS);
		this.location = location;
		this.size = size;
		// This form sets a fixed size; a later setMessage still packs the shell and replaces that
		// size.
		this.message = "";
	}


	@Override
	protected Control createContents(Composite parent) {

		container = new Composite(parent, SWT.NO_FOCUS);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		layout.verticalSpacing = 5;
		layout.horizontalSpacing = 5;
		container.setLayout(layout);	
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		messageLabel = new Label(container, SWT.NO_FOCUS | SWT.LEFT);
		messageLabel.setText(message);
		messageLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
				| GridData.VERTICAL_ALIGN_CENTER));
		// The label and the container both get the info background, so the label blends into the
		// window.
		messageLabel.setBackground(container.getDisplay().getSystemColor(
				SWT.COLOR_INFO_BACKGROUND));
		messageLabel.setForeground(container.getDisplay().getSystemColor(
				SWT.COLOR_INFO_FOREGROUND));
		
		container.layout();
		container.setBackground(container.getDisplay().getSystemColor(
				SWT.COLOR_INFO_BACKGROUND));		
		return container;
	}
	
	@Override
	protected Point getInitialLocation(Point initialSize) {

		// A null location falls back to Window's default placement.
		if (location != null) {
			return location;
		}
		return super.getInitialLocation(initialSize);
	}

	@Override
	protected Point getInitialSize() {

		if (size != null) {
			return size;
		}
		return super.getInitialSize();
	}


	public String getMessage() {

		return message;
	}


	/**
	 * @param message The message to set.
	 */
	public void setMessage(String message) {

		this.message = message;
		// messageLabel is null until createContents runs, so before the window is created only the
		// field is updated.
		if (messageLabel != null) {
			messageLabel.setText(message);
			getShell().layout();
			// pack resizes the shell to fit the new text.
			getShell().pack();
		}
	}


	/**
	 * @return Returns the location.
	 */
	public Point getLocation() {

		return location;
	}


	public void setLocation(Point location) {

		this.location = location;
		// Moves the live shell as well as storing the point that getInitialLocation returns.
		super.getShell().setLocation(location);
	}
}
