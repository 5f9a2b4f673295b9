/*
 * Shows a UICombo as a read-only drop-down of its element captions and stores the chosen element's
 * name as the value. Bordered components get a native Combo; others get a flat CCombo inside a
 * wrapper composite painted by a FormToolkit. When the component is not required, a "None" entry
 * at index 0 shifts every element by one. updateValue sets both elements and mIsRequired, and the
 * listeners use them to turn an index back into a name.
 */
package com.belmemex.forms.swt;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.forms.UICombo;
import com.belmemex.forms.UIComboItem;
import com.belmemex.forms.UIComponent;
import com.belmemex.objectmanager.IEnumValue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The SWTCombo represents the UICombo UIComponent in the
 * SWT specific implementation area.
 *
 */
public class SWTCombo extends SWTComponent {

	private static final int BORDER_LEFT_OFFSET = 0;
	private static final int BORDER_HEIGHT_OFFSET = 1;
	private static final int BORDER_WIDTH_OFFSET = 28;

	private static final int FLAT_TOP_OFFSET = 2;
	private static final int FLAT_HEIGHT_OFFSET = 2;
	private static final int FLAT_LEFT_OFFSET = 2;
	private static final int FLAT_WIDTH_OFFSET = 2;

	/**
	 * Set in updateValue, which the superclass constructor already calls; since this field has no
	 * initializer, that value stays after construction.
	 */
	protected UIComboItem[] elements;
	/**
	 * This initializer runs only after the superclass constructor returns, so updateValue cannot
	 * rely on it and reads the required flag itself.
	 */
	protected boolean mIsRequired = getUICombo().getRequired();
	/**
	 * Creates the SWTCombo by the specified parent composite and combo
	 * UIComponent.
	 * 
	 * @param parent the parent composite.
	 * @param component the combo UIComponent representation.
	 */
	public SWTCombo(Composite parent, UIComponent component) {

		super(parent, component);
	}

	@Override
	public Control createControl(Composite parent) {

		Control control = null;

		if ((getUIComponent() != null) && getUIComponent().getBorder()) {

			control = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		}
		else {

			// The flat variant wraps the CCombo in its own composite: two pixels wider and four to
			// the left of the component, so the toolkit-painted border surrounds it.
			Composite composite = new Composite(parent, SWT.NONE);
			FormData ld = new FormData(component.getWidth() + 2, component.getHeight());
			ld.left = new FormAttachment(0, component.getLeft() - 4);
			ld.top = new FormAttachment(0, component.getTop());

			composite.setLayoutData(ld);
			composite.setLayout(new FormLayout());

			final FormToolkit toolkit = new FormToolkit(composite.getDisplay());
			control = new CCombo(composite, SWT.DROP_DOWN | SWT.FLAT | SWT.READ_ONLY);
			control.setBackground(toolkit.getColors().getBackground());

			toolkit.paintBordersFor(composite);
			// The toolkit's lifetime is bound to the wrapper, so it is disposed together with it.
			composite.addDisposeListener(new DisposeListener() {

				@Override
				public void widgetDisposed(DisposeEvent e) {

					toolkit.dispose();
				}
			});
		}

		return control;
	}

	/**
	 * Return the UICombo object.
	 * 
	 * @return the UICombo object.
	 */
	public UICombo getUICombo() {

		return (UICombo) getUIComponent();
	}

	protected void updateLayout() {

		if ((getUIComponent() != null) && getUIComponent().getBorder()) {

			/* set default layout */
			int controlWidth = component.getWidth() - BORDER_WIDTH_OFFSET;
			// Example for width 200: most platforms get 172, Linux 200, Mac 207; the height is one
			// pixel less.
			int controlHeight = component.getHeight() - BORDER_HEIGHT_OFFSET;

			if (SystemHelper.isLinux()) {

				controlWidth += BORDER_WIDTH_OFFSET;
			}
			else if (SystemHelper.isMac()) {

				controlWidth += 35;
			}

			FormData ld = new FormData(controlWidth, controlHeight);
			ld.left = new FormAttachment(0, component.getLeft() - BORDER_LEFT_OFFSET);
			ld.top = new FormAttachment(0, component.getTop());

			control.setLayoutData(ld);
		}
		else {

			// The CCombo fills the wrapper with two-pixel margins, and the wrapper itself is
			// repositioned with the same geometry used in createControl.
			FormData ld = new FormData();
			ld.left = new FormAttachment(0, FLAT_LEFT_OFFSET);
			ld.top = new FormAttachment(0, FLAT_TOP_OFFSET);
			ld.right = new FormAttachment(100, -FLAT_WIDTH_OFFSET);
			ld.bottom = new FormAttachment(100, -FLAT_HEIGHT_OFFSET);

			control.setLayoutData(ld);

			FormData cd = new FormData(component.getWidth() + 2, component.getHeight());
			cd.left = new FormAttachment(0, component.getLeft() - 4);
			cd.top = new FormAttachment(0, component.getTop());
			control.getParent().setLayoutData(cd);
		}
	}

	public void updateValue() {

		UICombo uiCombo = getUICombo();

		if (uiCombo != null)
			mIsRequired = uiCombo.getRequired();

		Object value = getUICombo().getValue();
		String selection = null;

		if (value instanceof IEnumValue) {

			selection = ((IEnumValue) value).getName();
		}
		else if (value != null) {

			selection = value.toString();
		}

		elements = getUICombo().getElements();

		// may be Combo or CCombo
		if (getControl() instanceof Combo) {

			int selectionIndex = 0;
			Combo combo = (Combo) getControl();

			combo.removeAll();

			// "None" takes index 0 when the component is optional, pushing each element one place
			// down.
			if (!mIsRequired)
				combo.add("None");

			for (int i = 0; i < elements.length; i++) {

				combo.add(elements[i].getCaption());

				if (elements[i].getName().equals(selection)) {

					// Example: optional combo, third element (i = 2) matches, so index 3 is
					// selected. With no match the index stays 0, which is "None" or the first
					// element.
					selectionIndex = i;

					if (!mIsRequired)
						selectionIndex++;
				}
			}

			combo.select(selectionIndex);
		}
		else if (getControl() instanceof CCombo) {

			int selectionIndex = 0;
			CCombo combo = (CCombo) getControl();

			combo.removeAll();

			if (!mIsRequired)
				combo.add("None");
			
			for (int i = 0; i < elements.length; i++) {

				combo.add(elements[i].getCaption());

				if (elements[i].getName().equals(selection)) {

					selectionIndex = i;
					
					if (!mIsRequired)
						selectionIndex++;
				}
			}

			combo.select(selectionIndex);
		}
	}

	@Override
	protected void initEvents() {

		if (getControl() instanceof Combo) {

			((Combo) getControl()).addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {

					int selectionIndex = ((Combo) getControl()).getSelectionIndex();

					// Index 0 of an optional combo clears the value. Otherwise the "None" offset
					// is subtracted, so index 3 maps to elements[2].
					if ((selectionIndex == 0) && (!mIsRequired)) {
						
						getUICombo().setValue(null);
					}
					else if (selectionIndex <= (elements.length)) {

						getUICombo().setValue(elements[selectionIndex - (mIsRequired?0:1)].getName());
					}

				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {

				}
			});
		}
		else if (getControl() instanceof CCombo) {

			((CCombo) getControl()).addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {

					int selectionIndex = ((CCombo) getControl()).getSelectionIndex();

					if ((selectionIndex == 0) && (!mIsRequired)) {
						
						getUICombo().setValue(null);
					}
					else if (selectionIndex <= (elements.length)) {

						getUICombo().setValue(elements[selectionIndex - (mIsRequired?0:1)].getName());
					}
					
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {

				}
			});
		}
	}

}
