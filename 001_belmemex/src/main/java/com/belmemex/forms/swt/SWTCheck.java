/*
 * Shows a UICheck as a captioned check button and keeps its selection in step with the component's
 * value. updateValue reads the value into the button, and the selection listener writes a Boolean
 * back.
 */
package com.belmemex.forms.swt;

import com.belmemex.forms.UICheck;
import com.belmemex.forms.UIComponent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The SWTCheck represents the {@link UICheck} by the Check button.
 *
 */
public class SWTCheck extends SWTComponent {

	private static final int BORDER_LEFT_OFFSET = 3;
	private static final int BORDER_TOP_OFFSET = 3;

	/**
	 * Creates the SWTCheck as a check button.
	 * 
	 * @param parent the parent composite.
	 * @param component the {@link UICheck} object.
	 */
	public SWTCheck(Composite parent, UIComponent component) {

		super(parent, component);
	}

	@Override
	public Control createControl(Composite parent) {

		Button check = null;

		// Both branches create the same plain check button; the border flag only affects placement
		// in updateLayout.
		if ((getUIComponent() != null) && getUIComponent().getBorder()) {

			check = new Button(parent, SWT.CHECK);
		}
		else {

			check = new Button(parent, SWT.CHECK);
		}

		check.setText(getUICheck().getCaption().getCaption());

		return check;
	}

	public UICheck getUICheck() {

		return (UICheck) getUIComponent();
	}

	protected Button getCheck() {

		return (Button) getControl();
	}

	protected void updateLayout() {

		if ((getUIComponent() != null) && getUIComponent().getBorder()) {

			// With a border the button moves 3 pixels left and up from the component's position;
			// its size is the same in both cases.
			FormData ld = new FormData(component.getWidth(), component.getHeight());
			ld.left = new FormAttachment(0, component.getLeft() - BORDER_LEFT_OFFSET);
			ld.top = new FormAttachment(0, component.getTop() - BORDER_TOP_OFFSET);

			control.setLayoutData(ld);
		}
		else {

			FormData ld = new FormData(component.getWidth(), component.getHeight());
			ld.left = new FormAttachment(0, component.getLeft());
			ld.top = new FormAttachment(0, component.getTop());

			control.setLayoutData(ld);
		}
	}

	@Override
	public void updateValue() {

		Object value = getUICheck().getValue();

		if (value != null) {

			String stringValue = value.toString();

			// Only a value whose text is "true", in any letter case, checks the box; any other
			// text, such as "yes" or "1", leaves it unchecked.
			getCheck().setSelection((stringValue != null) && stringValue.toLowerCase().equals("true"));
		}
		else {

			getCheck().setSelection(false);
		}
	}

	@Override
	protected void initEvents() {

		if (getCheck() != null) {

			getCheck().addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {

					// A Boolean goes back, so the next updateValue sees "true" or "false" text.
					getUICheck().setValue(new Boolean(getCheck().getSelection()));
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {

				}
			});
		}

	}

}
