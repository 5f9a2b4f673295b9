/*
 * Wraps an SWT calendar DateTime with a submit button beneath it in a single-column grid. setDate
 * pushes a date into the calendar; the picked day is read back and sent to the date change
 * listeners only when the button is pressed.
 */
package com.belmemex.forms.swt.date;

import com.belmemex.forms.swt.SWTStringResource;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;

public class EclipseDateChooser extends AbstractDateChooser {

	/**
	 * Stays null until setDate receives a date or the submit button is pressed, and getDate
	 * returns it as it is.
	 */
	private Date date;

	private int currentDay;

	private int currentMonth;

	private int currentYear;

	private DateTime control;

	public EclipseDateChooser(Composite parent, int style) {
		super(parent, style);

		GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		this.setLayout(layout);

		buildControl(this);
	}

	@Override
	public Date getDate() {
		return date;
	}

	@Override
	public void setDate(Date date) {
		// Null is stored as it is, so getDate still reports no date; only the calendar display
		// falls back to today.
		this.date = date;

		// show today in the control when no date is set
		if (date == null) {
			date = new Date();
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		currentYear = cal.get(Calendar.YEAR);
		control.setYear(currentYear);
		currentMonth = cal.get(Calendar.MONTH);
		control.setMonth(currentMonth);
		currentDay = cal.get(Calendar.DAY_OF_MONTH);
		control.setDay(currentDay);
	}

	private void buildControl(Composite parent) {
		control = new DateTime(parent, SWT.CALENDAR);

		Button b = new Button(parent, SWT.FLAT);
		b.setText(SWTStringResource.getMessage("dateControl.eclipse.submit"));
		b.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).create());

		b.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The date is copied from the calendar before notifying, so listeners that read
				// getDate see the new day.
				updateDateFromControl(EclipseDateChooser.this.control);
				notifyDateChanged(EclipseDateChooser.this.getDate());
			}
		});
	}

	private void updateDateFromControl(DateTime control) {

		if (control == null || control.isDisposed()) {
			return;
		}

		// The Calendar starts at the current time, so the result is the picked day at the time of
		// day the button was pressed.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, control.getYear());
		cal.set(Calendar.MONTH, control.getMonth());
		cal.set(Calendar.DAY_OF_MONTH, control.getDay());
		date = cal.getTime();
	}

}
