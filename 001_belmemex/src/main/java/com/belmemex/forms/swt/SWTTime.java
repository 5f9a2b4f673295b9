package com.belmemex.forms.swt;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.forms.UIComponent;
import com.belmemex.forms.UIEdit;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;

/**
 * This control displays a time controls.
 */
public class SWTTime extends SWTComponent {
	// this value is used when the border property is set to true in UIEdit
    private static final int BORDER_TOP_OFFSET = 0;
    private static final int BORDER_HEIGHT_OFFSET = 4;
    private static final int BORDER_LEFT_OFFSET = 0;
    private static final int BORDER_WIDTH_OFFSET = 6;
    // this value is used when the border property is set to false in UIEdit
    private static final int FLAT_TOP_OFFSET = 2;
    private static final int FLAT_HEIGHT_OFFSET = 2;
    private static final int FLAT_LEFT_OFFSET = 2;
    private static final int FLAT_WIDTH_OFFSET = 2;

    /** Defines the format of the date to display */
    private static String TIME_FORMAT = "HH:mm";
    /** Used to format dates properly */
    private static SimpleDateFormat SDF_TIME = new SimpleDateFormat(TIME_FORMAT);
    /** The time control */
    private DateTime timeControl;

    /**
     * Constructor.
     * @param parent The parent Composite.
     * @param component The base component.  This is UIEdit and the inherited classes.
     */
    public SWTTime(Composite parent, UIComponent component) {
        super(parent, component);
    }

    /**
     * Returns the UIEdit.
     * @return The UIEdit associated with this object.
     */
    public UIEdit getUIEdit() {
        return (UIEdit)getUIComponent();
    }

    /**
     * Creates a time component.
     * @param parent The parent composite to add the component to
     * @return The time control which has been created
     */
    @Override
    public Control createControl(Composite parent) {
        int readonlyFlag = SWT.NONE;
        // if the readonly flag is enabled, then add this flag
        if (getUIEdit() != null && getUIEdit().isReadOnly()) {
            readonlyFlag = SWT.READ_ONLY;
        }
        // if the border property is set to true, then display a border around the control
        int borderFlag = SWT.NONE;
        if (getUIComponent() != null && getUIComponent().getBorder()) {
            borderFlag = SWT.BORDER;
        }
        // default flags
        int styleFlags = SWT.TIME | borderFlag | readonlyFlag | SWT.SHORT;
        // The SHORT time style shows hours and minutes only. The border and read-only flags come
        // from the model.
        timeControl = new DateTime(parent, styleFlags);
        return timeControl;
    }

    /**
     * Initialize the events.
     */
    @Override
    protected void initEvents() {
    }

    /**
     * Updates the edit layout according to the border property.
     * If the border property is set to true, then will offset the location according to a userentered value.
     * This function can be called if a new component has been assigned to the edit control.
     */
    @Override
    protected void updateLayout() {
        if (getUIComponent() != null && getUIComponent().getBorder()) {
            // For a 100x24 model the control is 94x20, 98x24 on Linux or a Mac, and 94x24 on
            // Vista.
            int width = component.getWidth() - BORDER_WIDTH_OFFSET;
            int height = component.getHeight() - BORDER_HEIGHT_OFFSET;
            if (SystemHelper.isLinux() || SystemHelper.isMac()) {
                width = width + 4;
                height = height + 4;
            }
            else if (SystemHelper.isVista()) {
                height = height + 4;

            }
            FormData data = new FormData(width, height);
            data.left = new FormAttachment(0, component.getLeft() - BORDER_LEFT_OFFSET);
            data.top = new FormAttachment(0, component.getTop() + BORDER_TOP_OFFSET);
            control.setLayoutData(data);
        }
        // if no border is requested, fill the entire control
        else {
            FormData data = new FormData();
            // Without a border the model's position is ignored and the control fills its parent
            // inset by 2 pixels.
            data.left = new FormAttachment(0, FLAT_LEFT_OFFSET);
            data.top = new FormAttachment(0, FLAT_TOP_OFFSET);
            data.right = new FormAttachment(100, -FLAT_WIDTH_OFFSET);
            data.bottom = new FormAttachment(100, -FLAT_HEIGHT_OFFSET);
            control.setLayoutData(data);
        }
    }

    /**
     * Updates the time control value.
     */
    @Override
    public void updateValue() {
        Object value = getUIEdit().getValue();
        if (timeControl != null && value instanceof Date) {
            Date date = (Date) value;
            String time = SDF_TIME.format(date);
            // Hours and minutes are read in the default time zone. Seconds are always reset to 0.
            timeControl.setTime(date.getHours(), date.getMinutes(), 0);
        }
        else {
            // Any value that is not a Date shows as 00:00.
            timeControl.setTime(0, 0, 0);
        }
    }

	protected DateTime getTimeControl() {
		return timeControl;
	}
}
