/*
 * Base for date picker composites. Subclasses supply getDate and setDate, and this class keeps an
 * ordered list of IDateChangeListener instances. The protected notify methods pass month, year and
 * day changes to each listener in the order they were registered.
 */
package com.belmemex.forms.swt.date;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public abstract class AbstractDateChooser extends Composite implements IDateController {

    /**
     * Duplicates are allowed, so a listener added twice is called twice per event;
     * removeDateChangeListener drops only its first occurrence.
     */
    List<IDateChangeListener> dateChangeListeners = new ArrayList<IDateChangeListener>();

    public AbstractDateChooser(Composite parent, int style) {
        super(parent, style);
    }

    public abstract Date getDate();

    public abstract void setDate(Date date);

    public void addDateChangeListener(IDateChangeListener listener) {
        dateChangeListeners.add(listener);
    }

    public void removeDateChangeListener(IDateChangeListener listener) {
        dateChangeListeners.remove(listener);
    }

    protected void notifyMonthChanged(Date date) {
        for (IDateChangeListener d : dateChangeListeners) {
            d.monthChanged(date);
        }
    }
    
    protected void notifyYearChanged(Date date) {
        for (IDateChangeListener d : dateChangeListeners) {
            d.yearChanged(date);
        }
    }
    
    protected void notifyDateChanged(Date date) {
        for (IDateChangeListener d : dateChangeListeners) {
            d.dateChanged(date);
        }
    }
    
}
