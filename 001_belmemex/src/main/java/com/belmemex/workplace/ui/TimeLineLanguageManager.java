/*
 * Supplies the time line chart's zoom and day-count menu texts from a resource bundle through the
 * given getter. Every other text keeps the chart library's default.
 */
package com.belmemex.workplace.ui;

import org.eclipse.nebula.widgets.ganttchart.DefaultLanguageManager;

public class TimeLineLanguageManager extends DefaultLanguageManager {
	/**
	 * Every override below depends on this getter, and for a key the bundle cannot resolve the
	 * menu shows whatever the getter returns.
	 */
	IBundlePropertiesGetter propertyGetter;

	public TimeLineLanguageManager(IBundlePropertiesGetter propertyGetter) {
		super();
		this.propertyGetter = propertyGetter;
	}
	
	/**
	 * @see org.eclipse.nebula.widgets.ganttchart.DefaultLanguageManager#getZoomInMenuText()
	 */
	@Override
	public String getZoomInMenuText() {
		return propertyGetter.getBundleProperty("TimeLineView.chart.menu.item.zoom.in");
	}
	
	/**
	 * @see org.eclipse.nebula.widgets.ganttchart.DefaultLanguageManager#getZoomOutMenuText()
	 */
	@Override
	public String getZoomOutMenuText() {
		return propertyGetter.getBundleProperty("TimeLineView.chart.menu.item.zoom.out");
	}

	
	/**
	 * @see org.eclipse.nebula.widgets.ganttchart.DefaultLanguageManager#getZoomResetMenuText()
	 */
	@Override
	public String getZoomResetMenuText() {
		return propertyGetter.getBundleProperty("TimeLineView.chart.menu.item.zoom.reset");
	}

	@Override
	public String getShowNumberOfDaysOnEventsMenuText() {
		return propertyGetter.getBundleProperty("TimeLineView.chart.menu.item.days.number");
	}
	
}
