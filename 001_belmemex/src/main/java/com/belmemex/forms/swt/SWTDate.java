/*
 * Shows a UIEdit's date value in a DateControl placed inside a FormLayout composite. createControl
 * builds the composite, picks a flat or bordered style, and adds read-only when the edit is
 * read-only. It also stores the DateControl that updateValue and initEvents use later, so it has
 * to run first. The listener from initEvents copies user edits back into the UIEdit.
 */
package com.belmemex.forms.swt;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.forms.UIComponent;
import com.belmemex.forms.UIEdit;
import com.belmemex.forms.swt.date.DateControl;
import com.belmemex.forms.swt.date.IDateModifyListener;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SWTDate extends SWTComponent{

    private DateControl dateControl;
    
    private static final int INTERNAL_OFFSET = 0;
    
    /**
     * Constructor.
     */
    public SWTDate(Composite parent, UIComponent component) {
        super(parent, component);
    }
    
    @Override
    public Control createControl(Composite parent){
        
        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayout(new FormLayout());

        // Bordered components keep SWT.NONE and lose 2 pixels of height, while other components
        // become SWT.FLAT and lose 4; for a height of 20 the DateControl gets 18 with a border and
        // 16 without.
        int style = SWT.NONE;
        int heightOffset = 4;
        
        if (getUIComponent() != null && getUIComponent().getBorder()){
            style = SWT.NONE;
            heightOffset = 2;
        } else 
            style = SWT.FLAT;
        
        if ((getUIEdit() != null) && (getUIEdit().isReadOnly())) 
            style = style | SWT.READ_ONLY;

        // The date control height is taken before the platform height correction
        int dateHeight = component.getHeight() - heightOffset;
                
        // This changes the UIComponent itself, so the FormData below and any later getHeight call
        // see the larger value, while dateHeight keeps the uncorrected one; a height of 20 becomes
        // 24 on Linux or macOS.
        if (SystemHelper.isLinux() || SystemHelper.isMac())
            component.setHeight(component.getHeight()+4);
        
        dateControl = new DateControl(comp, style, dateHeight);
        // All four sides attach to the composite edges, so the DateControl fills whatever size the
        // composite gets; width and height here are only the preferred size.
        FormData data = new FormData(component.getWidth(), component.getHeight());
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.top = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(100, 0);

        dateControl.setLayoutData(data);
        
        return comp;
        
    }
  
    public UIEdit getUIEdit(){
        return (UIEdit) getUIComponent();
    }

    @Override
    protected void updateLayout() {
        
        // The left position is the component's left, moved 4 pixels right on macOS; the top is
        // taken unchanged.
        int offset = component.getLeft();
        if (SystemHelper.isMac())
            offset += 4;
        
        if (getUIComponent() != null && getUIComponent().getBorder()){
            
            FormData data = new FormData(component.getWidth(), component.getHeight());
            data.left = new FormAttachment(0, offset);
            data.top = new FormAttachment(0, component.getTop());
            control.setLayoutData(data);
            
        } else {
        
            FormData data = new FormData(component.getWidth(), component.getHeight());
            data.left = new FormAttachment(0, offset);
            data.top = new FormAttachment(0, component.getTop());
            control.setLayoutData(data);
        
        }
        
    }
    
    @Override
    public void updateValue(){
        // Any value that is not a Date, null included, clears the control.
        Object value = getUIEdit().getValue();
        if (dateControl != null && value instanceof Date)
            dateControl.setDate((Date)value);
        else
            dateControl.setDate(null);
    }

    
    protected DateControl getDateControl(){
        return dateControl;
    }
    
    @Override
    protected void initEvents(){

        if (dateControl != null)
            dateControl.addModifyListener(new IDateModifyListener() {
                
                @Override
                public void incorrectValue(String message) {
                    getUIEdit().setValue(dateControl.getDateText());
                }
                
                @Override
                public void dateModify(Date date){
                    if (date != null)
                    getUIEdit().setValue(date);
                }
            });
            
    }
    
}
