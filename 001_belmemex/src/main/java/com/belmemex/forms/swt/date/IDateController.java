/*
 * Contract for a component that holds one Date and registers date change listeners.
 */
package com.belmemex.forms.swt.date;

import java.util.Date;

public interface IDateController {
	
	Date getDate();
	
	void setDate(Date date);

	void addDateChangeListener(IDateChangeListener listener);

	void removeDateChangeListener(IDateChangeListener listener);
}
