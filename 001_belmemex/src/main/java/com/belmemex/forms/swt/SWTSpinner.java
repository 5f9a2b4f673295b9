/*
 * Shows an integer UIEdit value in an SWT Spinner. Values flow both ways: initEvents writes each
 * user selection into the UIEdit, and updateValue pushes the model value into the spinner.
 * Read-only and border flags of the component become spinner style bits. updateLayout either sizes
 * the spinner from the component's bounds or, when there is no border, stretches it over the
 * parent.
 */
package com.belmemex.forms.swt;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.forms.UIComponent;
import com.belmemex.forms.UIEdit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class SWTSpinner extends SWTComponent{
	/**
	 * Bordered sizing: 30 px narrower and 6 px shorter than the component, at the component's own
	 * left and top.
	 */
	private final static int BORDER_TOP_OFFSET = 0;
	private final static int BORDER_HEIGHT_OFFSET = 6;
	private final static int BORDER_LEFT_OFFSET = 0;
	private final static int BORDER_WIDTH_OFFSET = 30;
	
	/**
	 * Flat sizing: insets of 2 px from each edge of the parent.
	 */
	private final static int FLAT_TOP_OFFSET = 2;
	private final static int FLAT_HEIGHT_OFFSET = 2;
	private final static int FLAT_LEFT_OFFSET = 2;
	private final static int FLAT_WIDTH_OFFSET = 2;
	
	/**
	 * Set by createControl; initEvents and updateValue use it, so createControl must run before
	 * them.
	 */
	private Spinner spinner;

	public SWTSpinner(Composite parent, UIComponent component) {
		super(parent, component);
	}

	@Override
	public Control createControl(Composite parent) {
		int spinnerStyle = SWT.NONE;
		// Style bits are fixed at creation; later read-only or border changes on the model don't
		// reach this widget.
		if(getUIEdit()!= null && getUIEdit().isReadOnly()){
			spinnerStyle = spinnerStyle | SWT.READ_ONLY;
		}
		
		if(getUIComponent() != null && getUIComponent().getBorder()){
			spinnerStyle = spinnerStyle | SWT.BORDER;
		}
		spinner = new Spinner(parent, spinnerStyle);
		return spinner;
	}
	
	public UIEdit getUIEdit(){
		return (UIEdit) getUIComponent();
	}

	@Override
	protected void initEvents() {
		spinner.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {}

			@Override
			public void widgetSelected(SelectionEvent event) {
				// Every user change is written to the model at once as an Integer.
				getUIEdit().setValue(spinner.getSelection());
				
			}});
	}

	public Spinner getSpinnerControl(){
		return spinner;
	}
	
	@Override
	protected void updateLayout() {
		if(getUIComponent() != null && getUIComponent().getBorder()){
			// Example: component 100x30 gives 70x24, or 74x28 on Linux or Mac, where 4 px are
			// added back to each dimension.
			int width = component.getWidth() - BORDER_WIDTH_OFFSET;
			int height = component.getHeight() - BORDER_HEIGHT_OFFSET;
			if(SystemHelper.isLinux() || SystemHelper.isMac()){
				width = width + 4;
				height = height + 4;	
			}
			final FormData formData = new FormData(width, height);
			formData.left = new FormAttachment(0,component.getLeft() - BORDER_LEFT_OFFSET);
			formData.top = new FormAttachment(0, component.getTop() + BORDER_TOP_OFFSET);
			control.setLayoutData(formData);
		}else{
			// Without a border the component's own position and size are ignored; the spinner
			// fills its parent minus 2 px on each side.
			final FormData canvasData = new FormData();
			canvasData.left = new FormAttachment(0, FLAT_LEFT_OFFSET);
			canvasData.right = new FormAttachment(100, -FLAT_WIDTH_OFFSET);
			canvasData.top = new FormAttachment(0, FLAT_TOP_OFFSET);
			canvasData.bottom = new FormAttachment(100, -FLAT_HEIGHT_OFFSET);			
			control.setLayoutData(canvasData);
		}
	}

	@Override
	public void updateValue() {
		Object value = getUIEdit().getValue();
		// Any non-Integer value, including null, resets the spinner to 0.
		if (spinner != null && value instanceof Integer){
			int intValue = (Integer) value;
			spinner.setSelection(intValue);
		}else{
			spinner.setSelection(0);
		}
	}
}
