package com.belmemex.forms.swt;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.forms.UIComponent;
import com.belmemex.forms.UIEdit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Read-only drop-down of quarter-hour times. The selection follows the model's Date value.
 */
public class SWTTimeCombo extends SWTComponent {
    // this value is used when the border property is set to true in UIEdit
    private static final int BORDER_LEFT_OFFSET = 0;
    private static final int BORDER_HEIGHT_OFFSET = 1;
    private static final int BORDER_WIDTH_OFFSET = 28;
    // this value is used when the border property is set to false in UIEdit
    private static final int FLAT_TOP_OFFSET = 2;
    private static final int FLAT_HEIGHT_OFFSET = 2;
    private static final int FLAT_LEFT_OFFSET = 2;
    private static final int FLAT_WIDTH_OFFSET = 2;

    /** Defines the format of the date to display */
    private static String TIME_FORMAT = "HH:mm";
    /** Used to format dates properly */
    private static SimpleDateFormat SDF = new SimpleDateFormat();
    /** This is the list of hours which will be displayed in the combobox. */
    private final static List<String> hoursList = TimeValuesProvider.getTimeList(1, 15);

    /**
     * Returns the hours selected by the user.
     * @return The hours selected by the user.
     */
    public String getSelectedHours() {
        return ((Combo)getControl()).getText();
    }

    /**
     * Sets the selected index in the combo box to the value provided.
     * @param hours This value will be used to determine the value to be selected.
     */
    public void updateSelectedIndex(String hours) {
        // The first exact match is selected. With no match, the current selection stays as it was.
        int index = 0;
        for (String s : hoursList) {
            if (s.equals(hours)) {
                ((Combo)getControl()).select(index);
                break;
            }
            ++index;
        }
    }

    /**
     * Constructor.
     * @param parent The parent Composite.
     * @param component The base component.  This is UIEdit and the inherited classes.
     */
    public SWTTimeCombo(Composite parent, UIComponent component) {
        super(parent, component);
    }

    /**
     * Creates a combo box component.
     * @param parent The parent composite to add the component to
     * @return The combo box which has been created
     */
    @Override
    public Control createControl(Composite parent) {
        UIComponent uiComponent = getUIComponent();
        final Combo combo;
        if (uiComponent != null && uiComponent.getBorder()) {
            // READ_ONLY limits the user to the listed values. FLAT is added only when no border is
            // wanted.
            combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
        }
        else {
            combo = new Combo(parent, SWT.DROP_DOWN | SWT.FLAT | SWT.READ_ONLY);
        }
        // the combo is populated with the time values
        String[] items = hoursList.toArray(new String[0]);
        combo.setItems(items);
        return combo;
    }

    /**
     * Returns the UIEdit.
     * @return The UIEdit associated with this object.
     */
    public UIEdit getUIEdit() {
        return (UIEdit)getUIComponent();
    }

    /**
     * Initialize the events. */
    @Override
    protected void initEvents() {
    }

    /**
     * Updates the data control from the UI info.
     */
    @Override
    public void updateValue() {
        Date date = (Date)getUIEdit().getValue();
        // A null date keeps whatever was selected before.
        if (date != null) {
            // The pattern is applied on every call because the shared formatter is created without
            // one.
            SDF.applyPattern(TIME_FORMAT);
            String selectedItem = SDF.format(date);
            // Only times on a quarter hour match an entry. For example, 09:20 leaves the selection
            // unchanged.
            updateSelectedIndex(selectedItem);
        }
    }

    /**
     * Returns the Date from the UIEdit associated with this control.
     * @return The Date from the UIEdit associated with this control.
     */
    protected Date getDateTime() {
        return (Date)((UIEdit)getUIComponent()).getValue();
    }

    /**
     * Updates the edit layout according to the border property.
     * If the border property is set to true, then will offset the location according to a userentered value.
     * This function can be called if a new component has been assigned to the edit control.
     */
    @Override
    protected void updateLayout() {
        if (getUIComponent() != null && getUIComponent().getBorder()) {
            // The Linux addition cancels the 28 pixel offset. A model width of 100 gives 72, 100
            // on Linux and 107 on a Mac.
            int width = component.getWidth() - BORDER_WIDTH_OFFSET;
            int height = component.getHeight() - BORDER_HEIGHT_OFFSET;
            if (SystemHelper.isLinux()) {
                width = width + BORDER_WIDTH_OFFSET;
            }
            // on a Mac we need and additional 7 pixels
            else if (SystemHelper.isMac()) {
                width = width + 35;
            }
            FormData data = new FormData(width, height);
            data.left = new FormAttachment(0, component.getLeft() - BORDER_LEFT_OFFSET);
            data.top = new FormAttachment(0, component.getTop());
            control.setLayoutData(data);
        }
        // if no border is requested, fill the entire control
        else {
            FormData data = new FormData();
            // Without a border the model's position is ignored and the combo fills its parent
            // inset by 2 pixels.
            data.left = new FormAttachment(0, FLAT_LEFT_OFFSET);
            data.top = new FormAttachment(0, FLAT_TOP_OFFSET);
            data.right = new FormAttachment(100, -FLAT_WIDTH_OFFSET);
            data.bottom = new FormAttachment(100, -FLAT_HEIGHT_OFFSET);
            control.setLayoutData(data);
        }
    }
}
