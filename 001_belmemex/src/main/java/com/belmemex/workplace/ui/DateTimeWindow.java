/*
 * Calendar popup dialog used by DateTimeContainer: configureShell places the shell at the given
 * screen point, createContents fills a calendar DateTime with the given date plus the standard
 * button bar, and okPressed copies the picked day, month and year back into that Calendar before
 * closing with OK. The Calendar passed to the constructor is changed in place, and only when OK is
 * pressed.
 */
package com.belmemex.workplace.ui;

import java.util.Calendar;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

public class DateTimeWindow extends Dialog
{
    Calendar date = Calendar.getInstance();

    DateTime dateControl;

    /**
     * Screen point for the shell's top-left corner, applied in configureShell.
     */
    Point location;

    public DateTimeWindow(Shell parent, Calendar date, Point location)
    {
        super(parent);
        this.date = date;
        this.location = location;
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        shell.setLocation(location);
    }

    protected Control createContents(Composite parent)
    {
        dateControl = new DateTime(parent, SWT.CALENDAR | SWT.SHORT);
        if (getDate() != null)
        {
            Calendar date = getDate();
            // Calendar.MONTH is zero-based like DateTime.setMonth, so the month passes through
            // unchanged.
            int day = date.get(Calendar.DAY_OF_MONTH);
            int month = date.get(Calendar.MONTH);
            int year = date.get(Calendar.YEAR);
            // The day is first reset to 1, and year and month are set before the day, because a
            // day such as 31 is only accepted when the month allows it.
            dateControl.setDay(1);
            dateControl.setYear(year);
            dateControl.setMonth(month);
            dateControl.setDay(day);
        }
        // Creates the OK and Cancel buttons that lead to okPressed.
        super.createButtonBar(parent);

        // Sizes the parent to fit the calendar and buttons, since no initial size is given.
        parent.pack();
        return parent;
    }

    public Calendar getDate()
    {
        return date;
    }

    public void setDate(int day, int month, int year)
    {
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, day);
    }

    @Override
    protected void okPressed()
    {

        // Read before super.okPressed() closes the dialog and disposes the DateTime control.
        setDate(dateControl.getDay(), dateControl.getMonth(), dateControl
                .getYear());
        super.okPressed();

    }
}
