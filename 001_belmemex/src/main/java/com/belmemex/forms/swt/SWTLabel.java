/*
 * Shows the UILabel's caption text in a plain SWT Label, with a native border when the component
 * asks for one; it has no events and no value to sync.
 */
package com.belmemex.forms.swt;

import com.belmemex.forms.UIComponent;
import com.belmemex.forms.UILabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class SWTLabel extends SWTComponent {

	public SWTLabel(Composite parent, UIComponent component) {
		super(parent, component);
	}

	@Override
	public Control createControl(Composite parent) {
		Label label;
		if(getUIComponent() != null && getUIComponent().getBorder()){
			label = new Label(parent, SWT.BORDER);
		}else{
			label = new Label(parent, SWT.NONE);
		}
		// The text is set once at creation; a later caption change needs the control to be
		// recreated.
		label.setText(getUILabel().getCaption().getCaption());
		return label;
	}

	@Override
	protected void initEvents() {}

	@Override
	public void updateValue() {}

	public UILabel getUILabel(){
		return (UILabel) getUIComponent();
	}
}
