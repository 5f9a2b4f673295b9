/*
 * Picks a text colour for a task from its status, progress and due date, and returns the caller's
 * default when no rule applies. The two-argument form reads these values through TaskUtils and
 * passes them to the explicit form.
 */
package com.belmemex.workplace.ui;

import com.belmemex.objectmanager.IEnumValue;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.TaskUtils;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class TaskUIUtils {
	
	private static Color ORANGE_COLOR = new Color(Display.getDefault(), new RGB(255, 123, 60));
	private static Color RED_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	private static Color GREEN_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN);
	
	
	public static Color getTaskColor(IObject object, Color defaultColor) {
		
		Calendar startDateCalendar = Calendar.getInstance();
		startDateCalendar.setTime(TaskUtils.getStartDate(object));
		Calendar endDateCalendar = Calendar.getInstance();
		// The due date is computed relative to the start date read just above.
		endDateCalendar.setTime(TaskUtils.getDueDate(object, startDateCalendar.getTime()));
		
		int progress = Integer.valueOf(TaskUtils.getTaskProgress(object)).intValue();
		
		return getTaskColor(object, defaultColor, progress, endDateCalendar);
	}
	
	public static Color getTaskColor(IObject object, Color defaultColor, int progress, Calendar endDateCalendar) {
		Color color = defaultColor;
		
		Object status = object.getProperty("status");
		// The rules are checked in order of priority. A pending status gives orange, then progress
		// of 100 or more gives green, then a due date before now gives red, so a finished task
		// past its due date is green.
		if (status != null && status instanceof IEnumValue && ((IEnumValue)status).getName().equals("pending")) {
			color = getPendingColor();
		}
		else if (progress >= 100) {
			color = getCompletedColor();
		} 
		else if (endDateCalendar.before(Calendar.getInstance())) {
			color = getOverdueColor();
		}
		
		return color;
	}
	
	public static Color getOverdueColor() {
		return RED_COLOR;
	}

	public static Color getCompletedColor() {
		return GREEN_COLOR;
	}

	public static Color getPendingColor() {
		return ORANGE_COLOR;
	}
	
}
