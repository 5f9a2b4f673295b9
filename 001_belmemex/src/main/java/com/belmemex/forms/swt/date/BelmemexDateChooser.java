/*
 * Month-view date picker: a month combo and a year spinner sit above a grid of weekday headers and
 * six rows of day labels. The chosen date lives in selectDate. setDate rebuilds the whole grid for
 * that date's month and stores on each day label the Date it stands for, while changeDate skips
 * the rebuild when only the day changes within the shown month. The combo, spinner and label mouse
 * handlers all go through changeDate and then call the matching notify method of the base class,
 * so listeners read an already updated selectDate.
 */
package com.belmemex.forms.swt.date;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class BelmemexDateChooser extends AbstractDateChooser {

    static final int BUTTON_WIDTH = 16;
    static final int CALENDAR_ROWS = 6;
    /**
     * This is the largest DAY_OF_WEEK value, seven for the Gregorian calendar; six rows cover the
     * worst case, a 31-day month whose first falls in the last column and so needs rows 0 through
     * 5.
     */
    static final int CALENDAR_COLUMNS = Calendar.getInstance().getMaximum(Calendar.DAY_OF_WEEK);
    
    /**
     * headers is indexed by DAY_OF_WEEK minus one, not by screen column; values is indexed
     * [column][row], where row 0 is the week holding the first of the month.
     */
    Label[] headers = new Label[CALENDAR_COLUMNS];
    Label[][] values = new Label[CALENDAR_COLUMNS][CALENDAR_ROWS];

    Combo monthCombo;
    Canvas compositeMonth;
    Canvas compositeYear;

    Spinner yearSpinner;
    
    /**
     * The highlighted day label, plus the foreground it had before highlighting so that colour can
     * be put back when another label is chosen.
     */
    Label selection;
    Color selectionColor;

    int minimum;
    int maximum;

    /**
     * Never null once the constructor finishes, because changeDate and setDate both turn null into
     * the current time.
     */
    Date selectDate;

    public BelmemexDateChooser(Composite parent, int style) {
        super(parent, style);
        
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        this.setLayout(layout);
        
        // composite1 holds the combo and spinner side by side; composite2 below holds the
        // seven-column day grid.
        final Composite composite1 = new Composite(this, SWT.NONE);
        GridLayout layout1 = new GridLayout(2, false);
        layout1.marginHeight = 0;
        layout1.marginWidth = 0;
        composite1.setLayout(layout1);

        final DateFormatSymbols symbols = new DateFormatSymbols();

        monthCombo = new Combo(composite1, SWT.SINGLE | SWT.READ_ONLY);
        yearSpinner = new Spinner(composite1, SWT.BORDER | SWT.READ_ONLY);

        GridData monthComboLayout = new GridData();
        GridData yearSpinnerLayout = new GridData();
        
        monthCombo.setLayoutData(monthComboLayout);
        yearSpinner.setLayoutData(yearSpinnerLayout);

        // month names of the current locale, skipping empty entries
        String[] months = new DateFormatSymbols().getMonths();
        // getMonths returns thirteen names for the Gregorian calendar, the last one empty;
        // dropping it leaves combo index i equal to Calendar.MONTH value i, which the listener
        // below relies on.
        for (int i = 0; i < months.length; i++) {
            if (!months[i].equals("")) {
                monthCombo.add(months[i]);
            }
        }

        monthCombo.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // The index is used directly as the Calendar month; -1 means no entry is selected.
                int selectionIndex = monthCombo.getSelectionIndex();
                if (selectionIndex > -1) {
                    
                    Calendar selection = Calendar.getInstance();
                    selection.setTime(selectDate);
                    
                    Calendar s = Calendar.getInstance();
                    // s only measures the target month's length; building it on day 1 keeps the
                    // month from spilling into the next one.
                    s.set(selection.get(Calendar.YEAR), selectionIndex, s.getMinimum(Calendar.DAY_OF_MONTH));
                    int maximum = s.getActualMaximum(Calendar.DAY_OF_MONTH);
                
                    // The day is clamped to the target month: Jan 31 to February of 2023 gives
                    // maximum 28, so the else branch yields Feb 28 instead of rolling over into
                    // March.
                    if (maximum > selection.get(Calendar.DAY_OF_MONTH)) {
                        Calendar fill = Calendar.getInstance();
                        fill.setTime(selection.getTime());
                        fill.set(Calendar.MONTH, selectionIndex);
                        changeDate(fill.getTime());
                    }
                    else {
                        Calendar fill = Calendar.getInstance();
                        fill.setTime(selection.getTime());
                        fill.set(Calendar.MONTH, selectionIndex);
                        fill.set(Calendar.DAY_OF_MONTH, maximum);
                        changeDate(fill.getTime());
                    }
                    
                    // Listeners are notified after changeDate, so selectDate already holds the new
                    // value.
                    notifyMonthChanged(selectDate);
                }
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        
        // The initial selection of 2000 is replaced by the current year when the constructor's
        // final changeDate call runs setDate.
        yearSpinner.setMaximum(9999);
        yearSpinner.setMinimum(0);
        yearSpinner.setSelection(2000);

        yearSpinner.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                
                Calendar selection = Calendar.getInstance();
                selection.setTime(selectDate);
                
                Calendar s = Calendar.getInstance();
                s.set(yearSpinner.getSelection(), selection.get(Calendar.MONTH), s.getMinimum(Calendar.DAY_OF_MONTH));
                int maximum = s.getActualMaximum(Calendar.DAY_OF_MONTH);
            
                // Same clamp as for months: Feb 29, 2024 moved to 2023 finds maximum 28, not
                // greater than 29, so the date becomes Feb 28, 2023.
                if (maximum > selection.get(Calendar.DAY_OF_MONTH)) {
                    Calendar fill = Calendar.getInstance();
                    fill.setTime(selection.getTime());
                    fill.set(Calendar.YEAR, yearSpinner.getSelection());
                    changeDate(fill.getTime());
                }
                else {
                    Calendar fill = Calendar.getInstance();
                    fill.setTime(selection.getTime());
                    fill.set(Calendar.YEAR, yearSpinner.getSelection());
                    fill.set(Calendar.DAY_OF_MONTH, maximum);
                    changeDate(fill.getTime());
                }
                
                notifyYearChanged(selectDate);
                
                if (yearSpinner != null) {
                    // The spinner takes focus back after the grid may have been rebuilt.
                    yearSpinner.setFocus();
                }
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        
        // The short weekday names are indexed from Calendar.SUNDAY (1) to SATURDAY (7) with index
        // 0 unused, hence days[header + 1] below.
        String[] days = symbols.getShortWeekdays();

        final Composite composite2 = new Composite(this, SWT.NONE);
        GridLayout layout2 = new GridLayout(7, true);
        layout2.marginHeight = 0;
        layout2.marginWidth = 0;
        layout2.horizontalSpacing = 3;
        composite2.setLayout(layout2);

        // One GridData is shared by every header and day label, so raising minimumWidth on it
        // widens all cells, including those created earlier. It starts at one seventh of the combo
        // row's width, but at least 25.
        GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        int tempMinimumWidth = composite1.computeSize(SWT.DEFAULT, SWT.DEFAULT).x / 7;
        layoutData.minimumWidth = tempMinimumWidth > 25 ? tempMinimumWidth : 25;

        // determine the first day of the week
        int firstday = Calendar.getInstance().getFirstDayOfWeek();
        // The two loops create headers from index to the end and then wrap to the start, so the
        // first grid column shows the locale's first weekday. For example, Monday (2) gives index
        // 1, which yields Mon to Sat and then Sun.
        int index = firstday - 1;

        for (int header = index; header < headers.length; header++) {
            Label label = new Label(composite2, SWT.CENTER);
            label.setText(days[header + 1]);
            int width = label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
            if (width > layoutData.minimumWidth) {
                layoutData.minimumWidth = width;
            }
            label.setLayoutData(layoutData);
            headers[header] = label;
        }

        for (int header = 0; header < index; header++) {
            Label label = new Label(composite2, SWT.CENTER);
            label.setText(days[header + 1]);
            int width = label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
            if (width > layoutData.minimumWidth) {
                layoutData.minimumWidth = width;
            }
            label.setLayoutData(layoutData);
            headers[header] = label;
        }

        // Cells are created row by row, so GridLayout's seven columns place them in reading order
        // under the headers.
        for (int row = 0; row < CALENDAR_ROWS; row++) {
            for (int column = 0; column < CALENDAR_COLUMNS; column++) {
                Label value = new Label(composite2, SWT.CENTER);
                int width = value.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
                if (width > layoutData.minimumWidth) {
                    layoutData.minimumWidth = width;
                }
                value.setLayoutData(layoutData);
                value.addMouseListener(new MouseListener() {
                    public void mouseDoubleClick(MouseEvent e) {
                    }

                    // The label is highlighted first. If it carries a Date, changeDate follows: a
                    // grey day of the neighbouring month changes the month, so setDate rebuilds
                    // the grid and highlights that date in the new layout.
                    public void mouseDown(MouseEvent e) {
                        if (e.getSource() instanceof Label) {
                            changeSelection((Label) e.getSource());
                            if (((Label) e.getSource()).getData() instanceof Date) {
                                changeDate((Date)((Label) e.getSource()).getData());
                                notifyDateChanged(selectDate);
                            }
                        }
                    }

                    public void mouseUp(MouseEvent e) {

                    }
                });
                values[column][row] = value;
            }
        }
        
        
        // The combo and spinner split the week grid's width 60/40. For example, minimumWidth 30
        // and spacing 3 give 210 - 28 - 18 = 164, so the month gets 98 (164 * 0.6 = 98.4,
        // truncated) and the year 66.
        int weekContainerWidth = layoutData.minimumWidth * 7 - 28 - (layout2.horizontalSpacing * 6);
        int monthWidth = Double.valueOf(weekContainerWidth * 0.6).intValue();
        int yearDigitFactor = 1;
        int yearWidth = weekContainerWidth - monthWidth;
        
        while((monthWidth + yearWidth) > weekContainerWidth) {
            yearWidth -= yearDigitFactor;
        }
                
        monthComboLayout.widthHint = monthWidth;
        yearSpinnerLayout.widthHint = yearWidth;

        // selectDate is still null here, so changeDate always falls through to setDate and fills
        // the grid for today.
        changeDate(Calendar.getInstance().getTime());
        
    }

    /**
     * The old label's background is reset to the first header's background, used as the default,
     * and its remembered foreground is restored when one is known. The new label's current
     * foreground is saved before the list selection colours are applied.
     */
    protected void changeSelection(Label newSelection) {
        if (this.selection != null) {
            this.selection.setBackground(headers[0].getBackground());
            if (selectionColor != null) {
                this.selection.setForeground(selectionColor);
            }
        }

        this.selection = newSelection;
        selectionColor = this.selection.getForeground();
        this.selection.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
        this.selection.setForeground(this.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
        this.redraw();
    }

    /**
     * If the new date shares year and month with selectDate, the grid already shows the right
     * cells and only the date is stored. Callers handle the highlight, as mouseDown does by
     * calling changeSelection first. Otherwise setDate rebuilds everything.
     */
    private void changeDate(Date newDate) {
        if (newDate == null) {
            newDate = Calendar.getInstance().getTime();
        }
        
        Calendar newDateCalendar = Calendar.getInstance();
        newDateCalendar.setTime(newDate);

        Calendar currentDateCalendar = Calendar.getInstance();
        if (selectDate != null) {
            currentDateCalendar.setTime(selectDate);
        }
        
        if (selectDate != null && currentDateCalendar.get(Calendar.YEAR) == newDateCalendar.get(Calendar.YEAR) 
                && currentDateCalendar.get(Calendar.MONTH) == newDateCalendar.get(Calendar.MONTH)) {
            // no refresh necessary
            selectDate = newDate;
        }
        else {
            setDate(newDate);
        }

    }

    /**
     * @see AbstractDateChooser#setDate(Date)
     */
    @Override
    public void setDate(Date newDate) {
        
        if (newDate == null) {
            newDate = Calendar.getInstance().getTime();
        }
        
        selectDate = newDate;
        // Cleared so that changeSelection below does not put back, on the previously highlighted
        // label, a foreground saved under the earlier layout; this pass assigns each cell's colour
        // itself.
        selectionColor = null;

        Calendar selectCalendar = Calendar.getInstance();
        selectCalendar.setTime(selectDate);
        
        yearSpinner.setSelection(selectCalendar.get(Calendar.YEAR));
        // The combo index equals Calendar.MONTH, matching how the combo was filled.
        monthCombo.select(selectCalendar.get(Calendar.MONTH));
        
        Calendar comparissonCalendar = Calendar.getInstance();
        // This finds the previous month's length. For January that month is December of the prior
        // year; the copied day cannot overflow there, since December has 31 days.
        if (selectCalendar.get(Calendar.MONTH) > 0) {
            comparissonCalendar.set(selectCalendar.get(Calendar.YEAR), selectCalendar.get(Calendar.MONTH) - 1, comparissonCalendar.getMinimum(Calendar.DAY_OF_MONTH));
        }
        else {
            comparissonCalendar.set(selectCalendar.get(Calendar.YEAR) - 1, comparissonCalendar.getMaximum(Calendar.MONTH), selectCalendar.get(Calendar.DAY_OF_MONTH));
        }
        int daysInPreviousMonth = comparissonCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        
        comparissonCalendar.set(selectCalendar.get(Calendar.YEAR), selectCalendar.get(Calendar.MONTH), selectCalendar.get(Calendar.DAY_OF_MONTH));
        int daysInMonth = comparissonCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        
        Calendar monthCalendar = Calendar.getInstance();
        monthCalendar.set(Calendar.YEAR, selectCalendar.get(Calendar.YEAR));
        monthCalendar.set(Calendar.MONTH, selectCalendar.get(Calendar.MONTH));
        monthCalendar.set(Calendar.DAY_OF_MONTH, comparissonCalendar.getMinimum(Calendar.DAY_OF_MONTH));
        
        // firstDay is the 1-based column of the first of the month. With Monday first (2) and a
        // Wednesday first (4): 4 + 1 - 2 = 3, i.e. column index 2. A Sunday first gives 0, which
        // becomes 7.
        int firstDay = monthCalendar.get(Calendar.DAY_OF_WEEK) + 1 - Calendar.getInstance().getFirstDayOfWeek();
        if (firstDay <= 0) {
            firstDay += CALENDAR_COLUMNS;
        }
        
        // Leading grey cells show the tail of the previous month. With a 30-day previous month and
        // firstDay 3, columns 0 and 1 get 29 and 30.
        for (int value = 0; value < (firstDay - 1); value++) {
            values[value][0].setText(String.valueOf((daysInPreviousMonth - firstDay) + value + 2));
            values[value][0].setForeground(this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
            if (selectCalendar.get(Calendar.MONTH) > 0) {
                Calendar dataCalendar = Calendar.getInstance();
                dataCalendar.set(selectCalendar.get(Calendar.YEAR), selectCalendar.get(Calendar.MONTH) - 1, (daysInPreviousMonth - firstDay) + value + 2);
                values[value][0].setData(dataCalendar.getTime());
            }
            else {
                Calendar dataCalendar = Calendar.getInstance();
                dataCalendar.set(selectCalendar.get(Calendar.YEAR) - 1, comparissonCalendar.getMaximum(Calendar.MONTH), (daysInPreviousMonth - firstDay) + value + 2);
                values[value][0].setData(dataCalendar.getTime());
            }
        }
        
        // The rest of row 0 shows value + 2 - firstDay. With firstDay 3, column 2 holds day 1 and
        // column 6 holds day 5; the cell matching the selected day is highlighted.
        for (int value = firstDay - 1; value < CALENDAR_COLUMNS; value++) {
            Calendar dataCalendar = Calendar.getInstance();
            dataCalendar.set(selectCalendar.get(Calendar.YEAR), selectCalendar.get(Calendar.MONTH), ((value + 2) - firstDay));
            values[value][0].setText(String.valueOf(((value + 2) - firstDay)));
            values[value][0].setForeground(this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
            values[value][0].setData(dataCalendar.getTime());
            if (selectCalendar.get(Calendar.DAY_OF_MONTH) == ((value + 2) - firstDay)) {
                changeSelection(values[value][0]);
            }
        }
        
        int row = 0;
        // start is the first day shown in row 1, e.g. 6 when firstDay is 3. row moves down
        // whenever (value - start) is a multiple of seven, so the first pass already lands in row
        // 1.
        int start = CALENDAR_COLUMNS - firstDay + 2;
        
        for (int value = start; value < daysInMonth + 1; value++) {
            if ((value - start) % CALENDAR_COLUMNS == 0) {
                row++;
            }
            Calendar dataCalendar = Calendar.getInstance();
            dataCalendar.set(selectCalendar.get(Calendar.YEAR), selectCalendar.get(Calendar.MONTH), value);
            values[(value - start) % (CALENDAR_COLUMNS)][row].setText(String.valueOf(value));
            values[(value - start) % (CALENDAR_COLUMNS)][row].setForeground(this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
            values[(value - start) % (CALENDAR_COLUMNS)][row].setData(dataCalendar.getTime());
            if (selectCalendar.get(Calendar.DAY_OF_MONTH) == value) {
                changeSelection(values[(value - start) % (CALENDAR_COLUMNS)][row]);
            }
        }

        // Cells used in the last row. For 31 days with start 6: 26 % 7 = 5, so columns 5 and 6 get
        // days 1 and 2 of the next month; 0 means the last row is full.
        int columnFill = (daysInMonth + 1 - start) % CALENDAR_COLUMNS; // determine where the blank space is needed
        if (columnFill != 0) {
            for (int value = columnFill; value < CALENDAR_COLUMNS; value++) {
                values[value][row].setText(String.valueOf((value - columnFill) + 1));
                values[value][row].setForeground(this.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
                // December's trailing days belong to January of the next year.
                if (selectCalendar.get(Calendar.MONTH) == comparissonCalendar.getMaximum(Calendar.MONTH)) {
                    Calendar dataCalendar = Calendar.getInstance();
                    dataCalendar.set(selectCalendar.get(Calendar.YEAR) + 1, comparissonCalendar.getMinimum(Calendar.MONTH), (value - columnFill) + 1);
                    values[value][row].setData(dataCalendar.getTime());
                }
                else {
                    Calendar dataCalendar = Calendar.getInstance();
                    dataCalendar.set(selectCalendar.get(Calendar.YEAR), selectCalendar.get(Calendar.MONTH) + 1, (value - columnFill) + 1);
                    values[value][row].setData(dataCalendar.getTime());
                }
            }
        }

        // Rows up to the last one used stay enabled; later rows are blanked and disabled. For
        // example, a 28-day month starting in column 0 ends at row 3, so rows 4 and 5 are cleared.
        for (int columnNumber = 0; columnNumber < CALENDAR_COLUMNS; columnNumber++) {
            for (int rowNumber = 0; rowNumber < CALENDAR_ROWS; rowNumber++) {
                if (rowNumber < (row + 1)) {
                    values[columnNumber][rowNumber].setEnabled(true);
                }
                else {
                    values[columnNumber][rowNumber].setText("");
                    values[columnNumber][rowNumber].setEnabled(false);
                }
            }
        }
        this.redraw();
    }

    /**
     * @see AbstractDateChooser#getDate()
     */
    @Override
    public Date getDate() {
        // This returns the stored reference itself.
        return selectDate;
    }

}
