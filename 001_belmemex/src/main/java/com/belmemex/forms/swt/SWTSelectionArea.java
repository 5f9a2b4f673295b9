/*
 * Renders a selection field: a single-line text box with a "..." button on its right, inside an
 * inner canvas inset 2 px from an outer composite. Bordered components use a native border on the
 * canvas; otherwise the canvas has no native border and a FormToolkit paints flat ones. Different
 * offset tables for the two looks are used in updateLayout. No listeners are attached and
 * updateValue is empty, so neither the text nor the button interacts with the model here.
 */
package com.belmemex.forms.swt;

import com.belmemex.forms.UIComponent;
import com.belmemex.forms.UISelectionArea;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SWTSelectionArea extends SWTComponent{
	/**
	 * Bordered placement in updateLayout: 5 px left and 2 px up, 4 px wider and 4 px taller than
	 * the component.
	 */
	private final static int BORDER_TOP_OFFSET = -2;
	private final static int BORDER_HEIGHT_OFFSET = 4;
	private final static int BORDER_LEFT_OFFSET = -5;
	private final static int BORDER_WIDTH_OFFSET = 4;
	
	/**
	 * Flat placement in updateLayout: 4 px left, 2 px wider, same top and height.
	 */
	private final static int FLAT_TOP_OFFSET = 0;
	private final static int FLAT_HEIGHT_OFFSET = 0;
	private final static int FLAT_LEFT_OFFSET = -4;
	private final static int FLAT_WIDTH_OFFSET = 2;
	
	/**
	 * Inset of the canvas inside the outer composite, and the button size reduction in the flat
	 * case.
	 */
	private final static int INTERNAL_OFFSET = 2;
	
	public SWTSelectionArea(Composite parent, UIComponent component) {
		super(parent, component);
	}

	@Override
	public Control createControl(Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE); 

		//create layout
		final FormLayout compositeLayout = new FormLayout();
		composite.setLayout(compositeLayout);
		
		// Defaults describe the bordered look; the branch below switches to the flat look.
		int buttonStyle = SWT.NONE;
		int canvasStyle = SWT.BORDER;
		int buttonSizeOffset = 4;
		int internalControlOffset = 0;
		// A missing UIComponent takes the flat branch.
		if(getUIComponent() == null || !getUIComponent().getBorder()){
			buttonStyle = SWT.FLAT;
			canvasStyle = SWT.NONE;
			// The toolkit paints flat borders around the composite's children and is disposed
			// together with the composite.
			final FormToolkit toolkit = new FormToolkit(composite.getDisplay());
			toolkit.paintBordersFor(composite);
			composite.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					toolkit.dispose();
				}
			});
			buttonSizeOffset = INTERNAL_OFFSET;
			// In the flat look the text and button extend 1 px past the canvas top, bottom and
			// right edges.
			internalControlOffset = 1;
		}
		
		final Canvas canvas = new Canvas(composite, canvasStyle);
		// The canvas is inset 2 px on every side, and its preferred size is the component's width
		// and height.
		final FormData canvasData = new FormData(component.getWidth(), component.getHeight());
		canvasData.left = new FormAttachment(0, INTERNAL_OFFSET);
		canvasData.right = new FormAttachment(100, -INTERNAL_OFFSET);
		canvasData.top = new FormAttachment(0, INTERNAL_OFFSET);
		canvasData.bottom = new FormAttachment(100, -INTERNAL_OFFSET);			
		canvas.setLayoutData(canvasData);
		canvas.setLayout(new FormLayout());
		
		Text text = new Text(canvas, SWT.SINGLE);
		Button button = new Button(canvas, buttonStyle);
		button.setText("...");
		
		final FormData textData = new FormData(100, 10);
		textData.left = new FormAttachment(0, 0);
		// The text fills from the left edge up to the button.
		textData.right = new FormAttachment(button, 0);
		textData.top = new FormAttachment(0, -internalControlOffset);
		textData.bottom = new FormAttachment(100, internalControlOffset);
		text.setLayoutData(textData);

		// The button is square and sized from the component height. Example: height 20 gives 16x16
		// when bordered (offset 4) and 18x18 when flat (offset 2).
		final FormData buttonData = new FormData(component.getHeight() - buttonSizeOffset, component.getHeight() - buttonSizeOffset);
		buttonData.right = new FormAttachment(100, internalControlOffset);
		buttonData.top = new FormAttachment(0, -internalControlOffset);
		button.setLayoutData(buttonData);
		return composite;
	}

	public UISelectionArea getUISelectionArea(){
		return (UISelectionArea) getUIComponent();
	}
	
	/**
	 * Positions the inherited control by the component's bounds plus the offset table for the
	 * current look. Example: left 10, top 20, size 150x20 gives bordered left 5, top 18, size
	 * 154x24, and flat left 6, top 20, size 152x20.
	 */
	@Override
	protected void updateLayout() {
		if(getUIComponent() != null && getUIComponent().getBorder()){
			final FormData formData = new FormData(component.getWidth() + BORDER_WIDTH_OFFSET, component.getHeight() + BORDER_HEIGHT_OFFSET);
			formData.left = new FormAttachment(0,component.getLeft() + BORDER_LEFT_OFFSET);
			formData.top = new FormAttachment(0, component.getTop() + BORDER_TOP_OFFSET);
			control.setLayoutData(formData);
		}else{
			final FormData formData= new FormData(component.getWidth() + FLAT_WIDTH_OFFSET, component.getHeight() + FLAT_HEIGHT_OFFSET);
			formData.left = new FormAttachment(0,component.getLeft() + FLAT_LEFT_OFFSET);
			formData.top = new FormAttachment(0, component.getTop() + FLAT_TOP_OFFSET);
			control.setLayoutData(formData);
		}
	}
	
	@Override
	protected void initEvents() {
	}

	@Override
	public void updateValue() {
	}
}
