package com.belmemex.workplace.ui;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;

/**
 * Keeps track of the controls that use SWT resources shared through this manager. A control is
 * a user from its registration until it is disposed.
 */
public class SWTResourceManager {

    /** Controls registered and not yet disposed. */
    private static final Set<Control> users = new HashSet<Control>();

    /**
     * Registers the control as a resource user until it is disposed. Registering a control
     * twice has no further effect.
     * @param control the control using the resources
     */
    public static void registerResourceUser(final Control control) {
        synchronized (users) {
            if (control == null || control.isDisposed() || !users.add(control)) {
                return;
            }
        }
        control.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                synchronized (users) {
                    users.remove(control);
                }
            }
        });
    }
}
