package com.belmemex.forms.swt;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.forms.UICombo;
import com.belmemex.forms.UIComboItem;
import com.belmemex.forms.UIComponent;
import com.belmemex.objectmanager.IEnumValue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Read-only display of a task status held in a UICombo model. It shows the matching item's caption
 * instead of a drop-down.
 */
public class SWTTaskStatus extends SWTComponent {
	// this value is used when the border property is set to true in the UI component
    private static final int BORDER_LEFT_OFFSET = 0;
    private static final int BORDER_HEIGHT_OFFSET = 4;
    private static final int BORDER_WIDTH_OFFSET = 13;
    // this value is used when the border property is set to false in the UI component
    private static final int FLAT_TOP_OFFSET = 2;
    private static final int FLAT_HEIGHT_OFFSET = 2;
    private static final int FLAT_LEFT_OFFSET = 2;
    private static final int FLAT_WIDTH_OFFSET = 2;

    /**
     * Constructor.
     * @param parent The parent Composite.
     * @param component The base component.  This is a UICombo.
     */
    public SWTTaskStatus(Composite parent, UIComponent component) {
        super(parent, component);
    }

    /**
     * Creates a read-only text component.
     * @param parent The parent composite to add the component to
     * @return The text which has been created
     */
    @Override
    public Control createControl(Composite parent) {
        // The border style is always set here, whatever the model's border property. That property
        // affects only the layout.
        Text control = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        return control;
    }

    /**
     * Returns the UICombo.
     * @return The UICombo associated with this object.
     */
    public UICombo getUICombo() {
        return (UICombo) getUIComponent();
    }

    @Override
    public void updateValue() {
        Object value = getUICombo().getValue();
        String status = "";
        // Enum values are matched by name and other values by toString(). Null shows an empty
        // text.
        if (value instanceof IEnumValue) {
            status = ((IEnumValue)value).getName();
        }
        else if (value != null) {
            status = value.toString();
        }
        setStatus(status);
    }

    /**
     * Displays the caption of the status with the given name.
     * @param statusName The name of the status.
     */
    private void setStatus(String statusName) {
        String status = statusName;
        // When no combo item matches, the raw name is shown unchanged.
        UIComboItem comboItem = getStatusByName(statusName);
        if (comboItem != null) {
            status = comboItem.getCaption();
        }
        ((Text)getControl()).setText(status);
    }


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
            // With a model width of 120 the control is 107 wide, 135 on Linux and 142 on a Mac.
            // Its height is the model height minus 4.
            int width = component.getWidth() - BORDER_WIDTH_OFFSET;
            int height = component.getHeight() - BORDER_HEIGHT_OFFSET;
            if (SystemHelper.isLinux()) {
                width = width + 28;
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
            // The flat case ignores the model's position and size and fills the parent with a 2
            // pixel inset on every side.
            data.left = new FormAttachment(0, FLAT_LEFT_OFFSET);
            data.top = new FormAttachment(0, FLAT_TOP_OFFSET);
            data.right = new FormAttachment(100, -FLAT_WIDTH_OFFSET);
            data.bottom = new FormAttachment(100, -FLAT_HEIGHT_OFFSET);
            control.setLayoutData(data);
        }
    }


    private UIComboItem getStatusByName(String name) {
        UIComboItem[] comboElements = getUICombo().getElements();
        if (comboElements != null && name != null) {
            for (UIComboItem u : comboElements) {
                // The match is on the item's toString(), while changeStatus stores the item's
                // getName() as the value.
                if (name.equals(u.toString())) {
                    return u;
                }
            }
        }
        return null;
    }

    /**
     * Change the status of a task.
     * @param name The name of the new status.
     */
    public void changeStatus(String name) {
        if (name != null) {
            UIComboItem comboItem = getStatusByName(name);
            if (comboItem != null) {
                // The value is changed only when a matching item exists, but the text is refreshed
                // either way.
                this.getUICombo().setValue(comboItem.getName());
            }
            updateValue();
        }
    }
}
