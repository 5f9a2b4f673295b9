package com.belmemex.forms.swt;

import com.belmemex.forms.IUIComponentChangeListener;
import com.belmemex.forms.UIComponent;

import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The base class for SWTComponents, the SWT implementation of
 * UI components.
 * 
 */
public abstract class SWTComponent implements SWTConstants, IUIComponentChangeListener {
	/**
	 * SWT control.
	 */
	protected Control control;

	/**
	 * UI component.
	 */
	protected UIComponent component;

	/**
	 * Creates SWT component.
	 * Initializes control, and updates it values, layout, and enabled state.
	 * 
	 * @param parent the parent control.
	 * @param component the UI component.
	 */
	public SWTComponent(Composite parent, UIComponent component) {

		// The component must be set first because subclasses read it in createControl and the
		// update methods. Subclass field initializers have not run yet during these calls.
		this.component = component;
		this.control = createControl(parent);

		// Stores this wrapper on the widget under a fixed key, so code holding only the Control
		// can get back to it.
		control.setData(SWT_BELMEMEX_CONTROL_KEY, this);

		updateLayout();
		updateValue();
		updateEnabled();

		// Listeners are attached only after the initial layout, value and enabled state are
		// applied. Change notifications are registered last, once the control is fully set up.
		initEvents();

		component.addComponentCahngeListener(this);
	}

	/**
	 * Creates component for specified parent control.
	 * 
	 * @param parent the parent control.
	 * @return created control.
	 */
	public abstract Control createControl(Composite parent);

	/**
	 * Gets UI component.
	 * 
	 * @return UI component.
	 */
	protected UIComponent getUIComponent() {
		return component;
	}

	/**
	 * Gets SWT control.
	 * 
	 * @return SWT control.
	 */
	protected Control getControl() {

		return control;
	}

	/**
	 * Update layout for the control.
	 */
	protected void updateLayout() {

		// Default layout pins the control at the component's position and size within a FormLayout
		// parent.
		FormData ld = new FormData(component.getWidth(), component.getHeight());
		ld.left = new FormAttachment(0, component.getLeft());
		ld.top = new FormAttachment(0, component.getTop());

		control.setLayoutData(ld);
	}

	/**
	 * Initialize Control events for control.
	 */
	protected abstract void initEvents();

	/**
	 * Update the control from the value of UI component.
	 */
	public abstract void updateValue();

	/**
	 * Change border action.
	 * Does nothing, here for implementation of
	 * {@link IUIComponentChangeListener}
	 * 
	 * @param border the border boolean value.
	 */
	public void changeBorder(boolean border) {
	}

	/**
	 * Change enabled state the component.
	 * Updates enabled state.
	 * 
	 * @param enabled the new enabled value.
	 */
	public void changeEnabled(boolean enabled) {

		updateEnabled();
	}

	/**
	 * Change size of the component.
	 * Updates layout of the control and redraws it.
	 * 
	 * @param width the new width.
	 * @param height the new height.
	 */
	public void changeSize(int width, int height) {

		updateLayout();

		// Redraws the parent so the area the control occupied before is repainted.
		control.getParent().redraw();
	}

	/**
	 * Change location of the component.
	 * Updates layout of the control and redraws it.
	 * 
	 * @param left the new left.
	 * @param top the new top.
	 */
	public void changeLocation(int left, int top) {

		updateLayout();

		control.getParent().redraw();
	}

	/**
	 * Updates enabled state for control.
	 */
	protected void updateEnabled() {

		getControl().setEnabled(getUIComponent().isEnabled());
	}
}
