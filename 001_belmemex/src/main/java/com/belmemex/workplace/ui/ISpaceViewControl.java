package com.belmemex.workplace.ui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Defines functionality a space view must implement.
 */
public interface ISpaceViewControl {
    
    /** Creates the controls for the dialog.
     * 
     * @param parent Composite to hold the dialog
     */
    void createControl(Composite parent);
    
    /** Gets the control containing the dialog.
     * @return the control
     */
    Control getControl();

    /** Sets the space the control shows.
     * @param input the space adapter
     */
    void setInput(Object input);

}
