package com.belmemex.workplace.ui.event.dashboard;

import org.eclipse.swt.widgets.Composite;

/**
 * The base of all dashboard.
 * @see Dashboard
 */
public abstract class AbstractDashboard {

	/**
	 * Constructor.
	 */
	public AbstractDashboard() {
		// No state to set up; widgets are created only when buildContent is called.
		super();
	}

	/**
	 * Build the content of this dashboard.
	 * @param parent The parent widget.
	 */
	public abstract Composite buildContent(Composite parent);
}
