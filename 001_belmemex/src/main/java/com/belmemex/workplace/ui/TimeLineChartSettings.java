/*
 * Configures the Nebula Gantt chart used as a time line. Fixed switches turn off planned dates,
 * day counts on bars, and the delete and properties menu items, and turn on 3D bars, vertical
 * lines and a header that stays in place during vertical scrolling. Date patterns come from the
 * application's date formatter, so the chart matches dates shown elsewhere.
 */
package com.belmemex.workplace.ui;

import com.belmemex.workplace.services.BelmemexDateFormatFlavor;
import com.belmemex.workplace.services.BelmemexDateFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.eclipse.nebula.widgets.ganttchart.DefaultSettings;

/**
 * DefaultSettings extension for the time line chart in WorkPlace
 * 
 */
public class TimeLineChartSettings extends DefaultSettings {

	
	public TimeLineChartSettings() {
		super();
	}

	@Override
	public boolean lockHeaderOnVerticalScroll() {
		return true;
	}
	
	@Override
	public boolean showNumberOfDaysOnBars() {
		return false;
	}
	
	@Override
	public boolean drawVerticalLines() {
		return true;
	}

	@Override
	public boolean drawHorizontalLines() {
		return false;
	}

	@Override
	public boolean showPropertiesMenuOption() {
		return false;
	}
	
	@Override
	public boolean showDeleteMenuOption() {
		return false;
	}
	
	@Override
	public boolean allowScopeMenu() {
		return true;
	}
	
	@Override
	public boolean showBarsIn3D() {
		return true;
	}
	
	@Override
	public boolean showPlannedDates() {
		return false;
	}
	
	@Override
	public int getEventsTopSpacer() {
		return 0;
	}
	
	@Override
	public int getInitialZoomLevel() {
		// This is the zoom level the chart opens with; the zoom menu items can change it
		// afterwards.
		return 4;
	}
	
	@Override
	public boolean allowHeaderSelection() {
		return false;
	}
	
	@Override
	public Locale getDefaultLocale() {
		// Uses the OS locale so chart dates match the Belmemex date formatter.
		return BelmemexDateFormatter.getOSLocale();
	}
	
	@Override
	public String getTextDisplayFormat() {
		// Bar labels show only the event name token, with no other values.
		return "#name#";
	}
	
	@Override
	public boolean showPlannedDatesMenuOption() {
		return false;
	}
	
	@Override
	public boolean show3DMenuOption() {
		return false;
	}
	
	/**
	 * The date pattern of the date control format, or the default one.
	 */
	@Override
	public String getDateFormat() {
		DateFormat df = BelmemexDateFormatter.getDateFormat(BelmemexDateFormatFlavor.DATE_CONTROL);
		// Only a SimpleDateFormat exposes a pattern string, so any other DateFormat falls back to
		// the chart's default pattern.
		if (df instanceof SimpleDateFormat) {
			return ((SimpleDateFormat) df).toPattern();
		} else {
			return super.getDateFormat();
		}
	}
	
	/**
	 * The date pattern of the common format, or the default one.
	 */
	@Override
	public String getHourDateFormat() {
		// The hour format takes the pattern of the common flavor, with the same fallback.
		DateFormat df = BelmemexDateFormatter.getDateFormat(BelmemexDateFormatFlavor.COMMON);
		if (df instanceof SimpleDateFormat) {
			return ((SimpleDateFormat) df).toPattern();
		} else {
			return super.getHourDateFormat();
		}
	}
}
