package com.belmemex.forms.swt.date;

import org.eclipse.swt.widgets.Composite;

/**
 * The numeric spinner of the date choosers: a {@link CustomSpinner} under the name the choosers
 * use.
 */
class Spinner extends CustomSpinner {

    public Spinner(Composite parent, int style) {
        super(parent, style);
    }
}
