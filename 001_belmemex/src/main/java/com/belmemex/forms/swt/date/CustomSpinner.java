/*
 * Numeric spinner built from a Text field with up and down arrow buttons laid out inside a Canvas.
 * The text is the only store of the value: setSelection writes it, getSelection parses it, and the
 * arrows and arrow keys step it by one through those two methods. Every text change passes through
 * modify, which corrects empty, unparsable or too-large input and then fires SWT.Selection on the
 * canvas. Layout is recomputed on resize and when the maximum changes, sized to fit the maximum's
 * digits.
 */
package com.belmemex.forms.swt.date;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;

/**
 * Numeric spinner made of a text field and two arrow buttons.
 */
class CustomSpinner extends Canvas {

    private static final Log log = LogService.getLog(CustomSpinner.class);
    
    static final int BUTTON_WIDTH = 16;

    Text text;
    Button up;
    Button down;
    int minimum;
    int maximum;

    public CustomSpinner(Composite parent, int style) {
        super(parent, SWT.NONE);

        if ((style & SWT.FLAT) != 0) {
            text = new Text(this, SWT.SINGLE);
        }
        else {
            text = new Text(this, SWT.SINGLE | SWT.BORDER);
        }
        
        // At most four characters can be typed, whatever the maximum is.
        text.setTextLimit(4);
        up = new Button(this, style | SWT.ARROW | SWT.UP);
        down = new Button(this, style | SWT.ARROW | SWT.DOWN);

        text.addListener(SWT.Verify, new Listener() {
            public void handleEvent(Event e) {
                verify(e);
            }
        });

        text.addListener(SWT.Traverse, new Listener() {
            public void handleEvent(Event e) {
                traverse(e);
            }
        });

        text.addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event e) {
                modify(e);
            }
        });

        up.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                up();
            }
        });

        down.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                down();
            }
        });

        addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event e) {
                resize();
            }
        });

        addListener(SWT.FocusIn, new Listener() {
            public void handleEvent(Event e) {
                focusIn();
            }
        });

        text.setFont(getFont());

        // The range defaults to 0 to 9 until setMinimum or setMaximum change it.
        minimum = 0;
        maximum = 9;

        setSelection(minimum);
        
    }

    /**
     * Empty text becomes the minimum, unparsable text becomes the minimum, and values above the
     * maximum become the maximum. Each setText here raises Modify again, so a nested call rechecks
     * the corrected text and fires its own Selection.
     */
    void modify(Event e) {
        if (text.getText() == null || text.getText().equals("")) {
            text.setText(String.valueOf(minimum));
            text.setSelection(text.getText().length());
            text.setFocus();
        }

        try {
            Integer.parseInt(text.getText());
            if (new Integer(text.getText()).intValue() > maximum) {
                text.setText(String.valueOf(maximum));
                text.setSelection(text.getText().length());
                text.setFocus();
            }
        }
        catch (NumberFormatException exception) {
            text.setText(String.valueOf(minimum));
            text.setSelection(text.getText().length());
            text.setFocus();
        }

        // A bare Event is enough: the TypedListener wrappers registered by addSelectionListener
        // turn it into a SelectionEvent.
        notifyListeners(SWT.Selection, new Event());
    }

    void verify(Event e) {
        
        try {
            // Deletions and empty replacements pass. Any other inserted text must parse as an int,
            // or the edit is vetoed, so typing "a" is refused.
            if (e.character != SWT.DEL && e.character !=  SWT.BS && e.text.length() > 0){
                Integer.parseInt(e.text);
            }
        }
        catch (NumberFormatException exception) {
            e.doit = false;
        }
    }

    void traverse(Event e) {
        switch (e.detail) {
        // The Up and Down arrows step the value instead of moving focus; setting detail to
        // TRAVERSE_NONE stops the traversal.
        case SWT.TRAVERSE_ARROW_PREVIOUS:
            if (e.keyCode == SWT.ARROW_UP) {
                e.doit = true;
                e.detail = SWT.TRAVERSE_NONE;
                up();
            }
            
            break;
        case SWT.TRAVERSE_ARROW_NEXT:
            if (e.keyCode == SWT.ARROW_DOWN) {
                e.doit = true;
                e.detail = SWT.TRAVERSE_NONE;
                down();
            }
            
            break;
        }
    }

    /**
     * Stepping goes through setSelection, so it clamps: at maximum 9, up writes 9 again.
     */
    void up() {
        setSelection(getSelection() + 1);
    }

    void down() {
        setSelection(getSelection() - 1);
    }

    void focusIn() {
        text.setFocus();
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        text.setFont(font);
    }

    /**
     * The value is clamped into [minimum, maximum]. Writing the text raises Modify, which notifies
     * selection listeners; the field also takes focus.
     */
    public void setSelection(int value) {
        
        if(value < minimum) {
            value = minimum;
        } else if(value > maximum){
            value = maximum;
        }
        
        text.setText(String.valueOf(value));
        text.setSelection(text.getText().length());
        text.setFocus();
    }

    public int getSelection() {
        // Empty text is first replaced by the minimum, which itself triggers modify.
        if (text.getText() == null || text.getText().equals("")) {
            text.setText(String.valueOf(minimum));
            text.setSelection(text.getText().length());
            text.setFocus();
        }

        try {
            return Integer.parseInt(text.getText());
        }
        catch (Exception e) {
            // A parse failure is logged only at debug level and reported as 0.
            if(log.isDebugEnabled()){
                log.debug("Conversion from string to int failed.", e);
            }
            return 0;
        }
    }

    public void setMaximum(int maximum) {
        checkWidget();
        this.maximum = maximum;
        // The preferred width depends on the maximum's digit count, so the children are laid out
        // again.
        resize();
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public int getMinimum() {
        return minimum;
    }

    void resize() {
        this.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // The text takes the width minus the height, and both buttons are height - 1 wide and
        // stacked. At height 24: up spans y 0 to 13 and down starts at y 11 with height 13,
        // overlapping by two pixels.
        int textWidth = this.getSize().x - this.getSize().y;
        int yValue = this.getSize().y / 2;
        text.setBounds(0, 0, textWidth, this.getSize().y);
        up.setBounds(textWidth, 0, this.getSize().y - 1, yValue + 1);
        down.setBounds(textWidth, this.getSize().y - yValue - 1, this.getSize().y - 1, yValue + 1);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {

        // The maximum's string is measured in the text's font, then the GC is disposed to free its
        // native resources. The result is widened by BUTTON_WIDTH, e.g. the width of "9999" plus
        // 16.
        GC gc = new GC(text);
        Point extent = gc.textExtent(String.valueOf(maximum));
        gc.dispose();
        Point size = text.computeSize(extent.x, extent.y);
        int tempX = size.x + BUTTON_WIDTH;
        int tempY = size.y;
        // Explicit hints override the measured size on their own axis.
        if (wHint != SWT.DEFAULT) {
            tempX = wHint;
        }
        if (hHint != SWT.DEFAULT) {
            tempY = hHint;
        }
        return new Point(tempX, tempY);
    }

    public void addSelectionListener(SelectionListener listener) {
        // Null is rejected with SWTError. Otherwise the listener is wrapped so it receives the
        // untyped Selection events that modify sends.
        if (listener == null) {
            throw new SWTError(SWT.ERROR_NULL_ARGUMENT);
        }

        TypedListener typedListener = new TypedListener(listener);
        addListener(SWT.Selection, typedListener);
    }
}
