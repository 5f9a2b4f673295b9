/*
 * Builds a month calendar widget: a month control and year field on top, then a row of weekday
 * names and a six-row grid of day labels, all placed with FormLayout. Picking a month, a year or a
 * day cell leads to changeDate, which rebuilds the grid through setDate only when the month or
 * year differs; otherwise it just stores the date. setDate fills the grid with the trailing days
 * of the previous month, the current month and the leading days of the next month. It stores each
 * cell's Date in the label's data and highlights the selected day through changeSelection.
 * Registered listeners are told after each user change, once selectDate already holds the new
 * value.
 */
package com.belmemex.forms.swt.date;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class DateChooser extends Composite {
	static final int BUTTON_WIDTH = 16;
	
	static final int CALENDAR_ROWS = 6;
	/**
	 * Maximum DAY_OF_WEEK of the default-locale calendar, which is 7 for the Gregorian calendar;
	 * it sets both the column count and the header count.
	 */
	static final int CALENDAR_COLUMNS = Calendar.getInstance().getMaximum(Calendar.DAY_OF_WEEK);
	
	/**
	 * Indexed by DAY_OF_WEEK minus one (0 for Sunday), not by screen position, so headers[0] is
	 * the Sunday label wherever it sits in the row.
	 */
	Label[] headers;
	
	/**
	 * Indexed [column][row]; column 0 is the locale's first day of week, and each label's data
	 * holds the Date that clicking it selects.
	 */
	Label[][] values;
	
	MonthControl monthsControl;
	
	Canvas compositeMonth;

	Canvas compositeYear;
	
	Spinner yearSpinner;
	
	/**
	 * Day label currently highlighted; selectionColor below keeps the foreground it had before
	 * highlighting, so it can be put back when another label is selected.
	 */
	Label selection;
	
	Color selectionColor;
	
	int minimum;
	
	int maximum;
	
	Date selectDate;
	
	/**
	 * Raw list; when notifying, entries that are not IDateChangeListener are skipped.
	 */
	ArrayList dateChangeListeners;
	
	public DateChooser(Composite parent, int style) {
		super(parent, style);
		
		headers = new Label[CALENDAR_COLUMNS];
		values = new Label[CALENDAR_COLUMNS][CALENDAR_ROWS];
		dateChangeListeners = new ArrayList();
		
		FormLayout thisLayout = new FormLayout();
		thisLayout.marginHeight = 0;
		thisLayout.marginWidth = 0;
		this.setLayout(thisLayout);
		
		DateFormatSymbols symbols = new DateFormatSymbols();
		
		monthsControl = new MonthControl(this, this.getStyle());
		yearSpinner = new Spinner(this, SWT.NONE);
		{
			// The month control spans from the left edge to just before the year field; the
			// negative top offset raises it 5 pixels above the composite's top edge.
			FormData data = new FormData(100, 31);
			
			data.left = new FormAttachment(0, 3);
			data.right = new FormAttachment(yearSpinner, -3);
			data.top = new FormAttachment(0, -5);
			
			monthsControl.setLayoutData(data);
			monthsControl.layout();
		}
		{
			FormData data = new FormData(75, 21);
			
			data.right = new FormAttachment(100, -6);
			data.top = new FormAttachment(0, 0);
			
			yearSpinner.setLayoutData(data);
		}
		monthsControl.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				// When getMonth returns -1 nothing changes and no listener is called.
				if(monthsControl.getMonth() != -1) {
					Calendar now = Calendar.getInstance();
					now.setTime(selectDate);

					Calendar newDate = Calendar.getInstance();
					newDate.set(now.get(Calendar.YEAR), monthsControl.getMonth(), newDate.getMinimum(Calendar.DAY_OF_MONTH));
					
					// Length of the target month in the selected year, measured from its first
					// day.
					int maxDays = newDate.getActualMaximum(Calendar.DAY_OF_MONTH);
					
					// Keeps the day when the target month is long enough; otherwise clamps it to
					// that month's last day, because setting only MONTH on 31 January with
					// February as the target would make the lenient Calendar roll over into March.
					if(maxDays > now.get(Calendar.DAY_OF_MONTH)) {
						Calendar temp = Calendar.getInstance();
						temp.setTime(now.getTime());
						
						temp.set(Calendar.MONTH, monthsControl.getMonth());
						
						changeDate(temp.getTime());
					} else {
						Calendar temp = Calendar.getInstance();
						temp.setTime(now.getTime());
						
						temp.set(Calendar.MONTH, monthsControl.getMonth());
						temp.set(Calendar.DAY_OF_MONTH, maxDays);
						
						changeDate(temp.getTime());
					}

					// Listeners run after changeDate, so they receive the updated selectDate.
					for(int i = 0; i < dateChangeListeners.size(); i++) {
						if(dateChangeListeners.get(i) instanceof IDateChangeListener) {
							((IDateChangeListener)dateChangeListeners.get(i)).monthChanged(selectDate);
						}
					}
					
					if(monthsControl != null) {
						monthsControl.setFocus();
					}
				}
			}
		});
		
		// Year range 0 to 9999; 2000 is only an initial value, replaced by the current year when
		// the constructor ends with changeDate.
		yearSpinner.setMaximum(9999);
		yearSpinner.setMinimum(0);
		yearSpinner.setSelection(2000);
		yearSpinner.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}
			public void widgetSelected(SelectionEvent e) {
				Calendar now = Calendar.getInstance();
				now.setTime(selectDate);

				Calendar newDate = Calendar.getInstance();
				newDate.set(yearSpinner.getSelection(), now.get(Calendar.MONTH), newDate.getMinimum(Calendar.DAY_OF_MONTH));
				
				int maxDays = newDate.getActualMaximum(Calendar.DAY_OF_MONTH);
				
				// Same clamping as for months, e.g. 29 February moved to a non-leap year becomes
				// 28 February.
				if(maxDays > now.get(Calendar.DAY_OF_MONTH)) {
					Calendar temp = Calendar.getInstance();
					temp.setTime(now.getTime());
					
					temp.set(Calendar.YEAR, yearSpinner.getSelection());
					
					changeDate(temp.getTime());
				} else {
					Calendar temp = Calendar.getInstance();
					temp.setTime(now.getTime());
					
					temp.set(Calendar.YEAR, yearSpinner.getSelection());
					temp.set(Calendar.DAY_OF_MONTH, maxDays);
					
					changeDate(temp.getTime());
				}

				for(int i = 0; i < dateChangeListeners.size(); i++) {
					if(dateChangeListeners.get(i) instanceof IDateChangeListener) {
						((IDateChangeListener)dateChangeListeners.get(i)).yearChanged(selectDate);
					}
				}
				
				if(yearSpinner != null) {
					yearSpinner.setFocus();
				}
			}
		});

		// Short names are indexed by the Calendar weekday constants from 1 (Sunday) to 7, so
		// names[i + 1] is the name for headers[i].
		String[] names = symbols.getShortWeekdays();
		
		Control lastControl = null, lastRowControl = null;
		// Holds both the weekday row and the day grid, reuses this composite's zero-margin layout
		// and fills the space under the year field.
		Composite weekHeaders = new Composite(this, SWT.NONE);
		weekHeaders.setLayout(thisLayout);
		{
			FormData data = new FormData(20, 17);
			
			data.left = new FormAttachment(0, 0);
			data.right = new FormAttachment(100, 0);
			data.top = new FormAttachment(yearSpinner, 0);
			data.bottom = new FormAttachment(100, 0);
			
			weekHeaders.setLayoutData(data);
		}
		
		// Headers are laid out from the locale's first day of week to Saturday, then the
		// wrapped-around days before it. With Monday first (2), indices 1 to 6 are placed, then
		// index 0, so Sunday ends up rightmost.
		int _first = Calendar.getInstance().getFirstDayOfWeek();
		
		for(int i = _first - 1; i < CALENDAR_COLUMNS;) {
			Label label = new Label(weekHeaders, SWT.CENTER);
			label.setText(names[i + 1]);
			
			FormData data = new FormData(24, 17);
			
			if(lastControl != null) {
				data.left = new FormAttachment(lastControl, 3);				
			} else {
				data.left = new FormAttachment(0, 3);				
			}
			
			data.top = new FormAttachment(0, 3);
			
			label.setLayoutData(data);
			
			headers[i] = label;
			
			lastControl = label;
			
			i++;
		}
		
		for(int i = 0; i < _first - 1;) {
			Label label = new Label(weekHeaders, SWT.CENTER);
			label.setText(names[i + 1]);
			
			FormData data = new FormData(24, 17);
			
			if(lastControl != null) {
				data.left = new FormAttachment(lastControl, 3);				
			} else {
				data.left = new FormAttachment(0, 3);				
			}
			
			data.top = new FormAttachment(0, 3);
			
			label.setLayoutData(data);
			
			headers[i] = label;
			
			lastControl = label;
			
			i++;
		}
		
		// Every header has the same top, so the first grid row can hang below any of them; each
		// later row attaches to the first cell of the row above.
		lastRowControl = headers[0];
		lastControl = null;
		
		for(int i = 0; i < CALENDAR_ROWS; i++) {
			for(int j = 0; j < CALENDAR_COLUMNS; j++) {
				Label label = new Label(weekHeaders, SWT.CENTER);
				
				// Cells are 24 by 17 pixels with 3-pixel gaps, each chained to its left neighbour.
				FormData data = new FormData(24, 17);
				
				if(lastControl != null) {
					data.left = new FormAttachment(lastControl, 3);
				} else {
					data.left = new FormAttachment(0, 3);					
				}
				
				data.top = new FormAttachment(lastRowControl, 3);
				
				label.setLayoutData(data);
				
				label.addMouseListener(new MouseListener() {
					public void mouseDoubleClick(MouseEvent e) {}
					// Highlights the clicked label at once. changeDate then rebuilds the grid only
					// if the cell belongs to another month, such as a grey previous-month day, and
					// setDate highlights the matching cell in the new layout.
					public void mouseDown(MouseEvent e) {
						if(e.getSource() instanceof Label) {
							changeSelection((Label)e.getSource());
							
							if(((Label)e.getSource()).getData() instanceof Date) {
								changeDate((Date)((Label)e.getSource()).getData());
								
								for(int i = 0; i < dateChangeListeners.size(); i++) {
									if(dateChangeListeners.get(i) instanceof IDateChangeListener) {
										((IDateChangeListener)dateChangeListeners.get(i)).dateChanged(selectDate);
									}
								}
							}
						}
					}
					public void mouseUp(MouseEvent e) {}
				});
				
				values[j][i] = label;
				
				lastControl = label;
			}
			
			lastRowControl = values[0][i];
			lastControl = null;
		}
		
		// Shows the current date; since selectDate is still null, changeDate goes through setDate
		// and fills the grid.
		this.changeDate(Calendar.getInstance().getTime());
	}
	
	/**
	 * The same listener added twice is notified twice; removal drops one occurrence.
	 */
	public void addDateChangeListener(IDateChangeListener listener) {
		this.dateChangeListeners.add(listener);
	}
	
	public void removeDateChangeListener(IDateChangeListener listener) {
		this.dateChangeListeners.remove(listener);
	}
	
	protected void changeSelection(Label label) {
		/*
		 * Unselect previous selection
		 */
		if(this.selection != null) {
			// The header background serves as the normal cell background. The saved foreground is
			// put back only if one was recorded, and setDate clears it before rebuilding.
			this.selection.setBackground(this.headers[0].getBackground());
			
			if(this.selectionColor != null) {
				this.selection.setForeground(this.selectionColor);
			}
		}

		/*
		 * Current label selection
		 */
		this.selection = label;
		// Remembers the label's colour, so the grey look of an adjacent-month day comes back when
		// the selection moves.
		this.selectionColor = this.selection.getForeground();
		
		/*
		 * Select current selection
		 */
		this.selection.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
		this.selection.setForeground(this.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
		this.redraw();
	}
	
	/**
	 * Entry point for user changes; a null date falls back to now.
	 */
	private void changeDate(Date date) {
		if(date == null) {
			date = Calendar.getInstance().getTime();
		}
		
		/*
		 * If there is an change in month or year 
		 * then set date as new date and perform
		 * setDate or just update the current date.
		 */
		Calendar thisDate = Calendar.getInstance();
		thisDate.setTime(date);
		
		Calendar newDate = Calendar.getInstance();
		if(this.selectDate != null) {
			newDate.setTime(this.selectDate);			
		}
		
		// A rebuild is needed only when the month or year differs; within the same month the
		// caller has already moved the highlight, so only the field is updated.
		if(selectDate != null) {
			if(newDate.get(Calendar.YEAR) != thisDate.get(Calendar.YEAR)
					|| newDate.get(Calendar.MONTH) != thisDate.get(Calendar.MONTH)) {
				this.setDate(date);
			} else {
				this.selectDate = date;
			}
		} else {
			this.setDate(date);
		}
	}
	
	/**
	 * Always rebuilds the grid and, unlike user changes, notifies no listeners.
	 */
	public void setDate(Date date) {
		if(date == null) {
			date = Calendar.getInstance().getTime();
		}
		
		this.selectDate = date;
		// Cleared because the cells get fresh foregrounds below, so the old saved colour must not
		// be put back on the previous selection.
		this.selectionColor = null;
		
		Calendar now = Calendar.getInstance();
		now.setTime(this.selectDate);
		
		this.yearSpinner.setSelection(now.get(Calendar.YEAR));
		this.monthsControl.setMonth(now.get(Calendar.MONTH));
		
		Calendar last = Calendar.getInstance(); 
		// Finds the length of the previous month; January wraps to December (getMaximum(MONTH)) of
		// the year before, where any day number fits.
		if(now.get(Calendar.MONTH) > 0) {
			last.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH) - 1, last.getMinimum(Calendar.DAY_OF_MONTH));
		} else {
			last.set(now.get(Calendar.YEAR) - 1, last.getMaximum(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		}
		int last_max_days = last.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		last.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		int max_days = last.getActualMaximum(Calendar.DAY_OF_MONTH);;
		
		Calendar temp = Calendar.getInstance();
		temp.set(Calendar.YEAR, now.get(Calendar.YEAR));
		temp.set(Calendar.MONTH, now.get(Calendar.MONTH));
		temp.set(Calendar.DAY_OF_MONTH, last.getMinimum(Calendar.DAY_OF_MONTH));
		
		// temp is the first of the month, and first is that day's 1-based column counted from the
		// locale's first weekday. With Sunday first and the month starting Wednesday (4): 4 + 1 -
		// 1 = 4, column index 3. With Monday first and the month starting Sunday (1): 1 + 1 - 2 =
		// 0, which wraps to 7.
		int first = temp.get(Calendar.DAY_OF_WEEK) + 1 - Calendar.getInstance().getFirstDayOfWeek();
		if(first <= 0) {
			first += CALENDAR_COLUMNS;
		}
		
		// Columns before day 1 show the previous month's last days in grey; with first = 4 and a
		// 30-day previous month they read 28, 29, 30.
		for(int i = 0; i < first - 1;) {			
			values[i][0].setText(String.valueOf(last_max_days - first + i + 2));
			values[i][0].setForeground(this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
			
			if(now.get(Calendar.MONTH) > 0) {
				Calendar temp2 = Calendar.getInstance();
				temp2.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH) - 1, last_max_days - first + i + 2);

				values[i][0].setData(temp2.getTime());
			} else {
				Calendar temp2 = Calendar.getInstance();
				temp2.set(now.get(Calendar.YEAR) - 1, last.getMaximum(Calendar.MONTH), last_max_days - first + i + 2);

				values[i][0].setData(temp2.getTime());
			}
			
			i++;
		}
		
		// The rest of row 0 gets days 1 onward; with first = 4 that is columns 3 to 6 holding 1 to
		// 4.
		for(int i = first - 1; i < CALENDAR_COLUMNS;) {
			Calendar temp2 = Calendar.getInstance();
			temp2.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), i + 2 - first);
			
			values[i][0].setText(String.valueOf(i + 2 - first));
			values[i][0].setForeground(this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
			values[i][0].setData(temp2.getTime());

			if(now.get(Calendar.DAY_OF_MONTH) == i + 2 - first) {
				this.changeSelection(values[i][0]);
			}
			
			i++;
		}
		
		// offset is the first day number of row 1 (5 when first = 4). row is bumped before the
		// first write, so those days start at row 1, and after the loop row is the last row used.
		int offset = CALENDAR_COLUMNS - first + 2;
		
		int row = 0;
		for(int i = offset; i < max_days + 1; i++) {
			if((i - offset) % CALENDAR_COLUMNS == 0) {
				row++;
			}
			
			Calendar temp2 = Calendar.getInstance();
			temp2.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), i);
			
			values[(i - offset) % CALENDAR_COLUMNS][row].setText(String.valueOf(i));
			values[(i - offset) % CALENDAR_COLUMNS][row].setForeground(this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
			values[(i - offset) % CALENDAR_COLUMNS][row].setData(temp2.getTime());
			
			if(now.get(Calendar.DAY_OF_MONTH) == i) {
				this.changeSelection(values[(i - offset) % CALENDAR_COLUMNS][row]);
			}
		}

		int newRow = row;
		// The column right after the last day. For a 30-day month with offset 5: (31 - 5) % 7 = 5,
		// so columns 5 and 6 get next month's days 1 and 2; 0 means the row ended full and nothing
		// is added.
		int newColumn = (max_days + 1 - offset) % CALENDAR_COLUMNS;
		
		if(newColumn != 0) {
			for(int i = newColumn; i < CALENDAR_COLUMNS; i++) {
				values[i][newRow].setText(String.valueOf(i - newColumn + 1));
				values[i][newRow].setForeground(this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
				
				// The days after December belong to January of the next year.
				if(now.get(Calendar.MONTH) == last.getMaximum(Calendar.MONTH)) {
					Calendar temp2 = Calendar.getInstance();
					temp2.set(now.get(Calendar.YEAR) + 1, last.getMinimum(Calendar.MONTH), i - newColumn + 1);
					
					values[i][newRow].setData(temp2.getTime());
				} else {
					Calendar temp2 = Calendar.getInstance();
					temp2.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, i - newColumn + 1);
					
					values[i][newRow].setData(temp2.getTime());
				}
			}
		}

		// Rows past the last used one are blanked and disabled; a 28-day month starting on the
		// first weekday fills only rows 0 to 3.
		for(int i = 0; i < CALENDAR_COLUMNS; i++) {
			for(int j = 0; j < CALENDAR_ROWS; j++) {
				if(j < newRow + 1) {
					values[i][j].setEnabled(true);
				} else {
					values[i][j].setText("");
					values[i][j].setEnabled(false);
				}
			}
		}
		
		this.redraw();
	}
	
	/**
	 * Returns the stored instance itself, not a copy.
	 */
	public Date getDate() {
		return this.selectDate;
	}
}
