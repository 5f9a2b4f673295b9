package com.belmemex.workplace.ui.event.dashboard;

import org.eclipse.swt.graphics.Image;

/**
 * A dashboard shown as a tab of the dashboard window: a name, a description for the tab's
 * tooltip, an image and the content built by {@link #buildContent}.
 */
public abstract class Dashboard extends AbstractDashboard {

	/**
	 * Name of the dashboard, shown as tab text and in the dashboard list.
	 */
	private String dashboardName;

	/**
	 * Image of the dashboard, shown on its tab and in the dashboard list.
	 */
	private Image image;

	/**
	 * Constructor.
	 * @param dashboardName The name of the dashboard.
	 * @param image The image of the dashboard; may be null.
	 */
	public Dashboard(String dashboardName, Image image) {
		super();
		this.dashboardName = dashboardName;
		this.image = image;
	}

	/**
	 * @return The name of the dashboard.
	 */
	public String getDashboardName() {
		return dashboardName;
	}

	/**
	 * @return The description of the dashboard, shown as tooltip of its tab.
	 */
	public abstract String getDashboardDescription();

	/**
	 * @return The image of the dashboard, or null.
	 */
	public Image getImage() {
		return image;
	}
}
