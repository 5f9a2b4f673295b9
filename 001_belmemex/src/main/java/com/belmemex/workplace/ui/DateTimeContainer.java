/*
 * Date field made of a read-only text and a "..." button; pressing the button opens a
 * DateTimeWindow calendar popup below the pair, and on OK the chosen date is stored and shown in
 * the text, formatted by the default DateFormat. The popup receives this container's own Calendar
 * instance and writes the picked day into it. Callers learn of changes through
 * addDateChangedListener, whose listeners fire when the text is set.
 */
package com.belmemex.workplace.ui;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class DateTimeContainer extends Composite
{

    Text dateText;

    Button calendarButton;

    DateTimeWindow calendarWindow;

    
    /**
     * Starts at the current time; getDate returns this same instance, not a copy.
     */
    Calendar calendar = Calendar.getInstance();

    Composite area;

    public DateTimeContainer(Composite parent, int style)
    {
        super(parent, style);
        // Children are created before the two-column layout is set; the text and button take the
        // two columns in creation order.
        createControl(this);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        this.setLayout(layout);
    }

    private void createControl(Composite area)
    {
        this.area = area;
        dateText = new Text(this.area, SWT.BORDER | SWT.READ_ONLY);
        dateText.setText("");

        calendarButton = new Button(this.area, SWT.PUSH);
        calendarButton.setText("...");
        GridData gridData = new GridData();
        // The button's height matches the text's preferred height so both sit on one line.
        gridData.heightHint = dateText.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
        calendarButton.setLayoutData(gridData);

        calendarButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {

                // A new popup is built on each press, placed at getRelativeLocation and given the
                // current calendar.
                calendarWindow = new DateTimeWindow(getShell(), getDate(),
                        getRelativeLocation());
                if (calendarWindow.open() == Window.OK)
                {
                    // Only on OK is the text changed, which fires the modify listeners; Cancel
                    // leaves text and date as they were.
                    setDate(calendarWindow.getDate());
                    Date date = calendar.getTime();
                    dateText.setText(DateFormat.getDateInstance().format(date));
                }
            }
        });
    }

    /**
     * Replaces the calendar reference but does not refresh the text, so dates set here are neither
     * shown nor reported to listeners.
     */
    public void setDate(Calendar date)
    {
        this.calendar = date;
    }

    public Calendar getDate()
    {
        return calendar;
    }

    public Point getRelativeLocation()
    {
        // The button position is converted from container to display coordinates, since the popup
        // shell is placed on the screen.
        Point buttonLocation = area.toDisplay(calendarButton.getLocation());
        
        // setting the x and y for the calendar popup
        
         int x =  buttonLocation.x - calendarButton.getSize().x - dateText.getSize().x;
         // x is the button's screen x minus the button and text widths, y is just below the
         // button: a button at (300, 80) sized 30 by 25 beside a 120-wide text gives (150, 105).
         int y =buttonLocation.y + calendarButton.getSize().y;
        
         return new Point(x,y);

    }

    public void addDateChangedListener(ModifyListener listener)
    {
        // Listeners are attached to the text, so they fire only when the popup's OK writes a new
        // date.
        this.dateText.addModifyListener(listener);
    }
}
