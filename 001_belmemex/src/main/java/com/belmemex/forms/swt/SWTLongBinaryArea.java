/*
 * Builds a bordered strip made of an icon label and a name label, both starting empty. Nothing
 * here reads or writes the UI model.
 */
package com.belmemex.forms.swt;

import com.belmemex.forms.UIComponent;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class SWTLongBinaryArea extends SWTComponent {

	private Composite workArea;
	private Label labelAttachment;
	private Label labelAttachmentName;
	
	public SWTLongBinaryArea(Composite parent, UIComponent component) {
		super(parent, component);
	}

	@Override
	public Control createControl(Composite parent) {

		
		// One FormLayout instance is shared by the outer composite and workArea, so both get 5 px
		// margins.
		FormLayout layout = new FormLayout();
		layout.marginHeight = 5;
		layout.marginWidth = 5;

		
		// This local control only shadows the inherited field by name; it is the widget returned
		// and positioned by the base class.
		Composite control = new Composite(parent, SWT.NONE);
		control.setLayout(layout);
		control.setFont(JFaceResources.getDialogFont());
			
		workArea = new Composite(control, SWT.BORDER);
		workArea.setLayout(layout);
		workArea.setFont(JFaceResources.getDialogFont());		
		final FormData workAreaFormData = new FormData(100, 18);
		// The -5 and +5 offsets cancel the outer 5 px margin, so the bordered work area reaches
		// the outer composite's left, right and top edges.
		workAreaFormData.left = new FormAttachment(0, -5);
		workAreaFormData.right = new FormAttachment(100, 5);
		workAreaFormData.top = new FormAttachment(0, -5);
		workArea.setLayoutData(workAreaFormData);

		labelAttachment = new Label(workArea, SWT.HORIZONTAL);
		// The icon label is an 18x18 slot pulled back into the work area's top-left corner, again
		// offsetting the 5 px margin.
		final FormData labelAttachmentFormData = new FormData(18, 18);
		labelAttachmentFormData.left = new FormAttachment(0, -5);
		labelAttachmentFormData.top = new FormAttachment(0, -5);
		labelAttachment.setLayoutData(labelAttachmentFormData);
		labelAttachment.setText("");		
	
		labelAttachmentName = new Label(workArea, SWT.HORIZONTAL);
		final FormData labelAttachmentNameFormData = new FormData(100, 18);
		// The name label starts 5 px right of the icon and runs to the right edge; its top offset
		// of -2 sits 3 px lower than the icon's.
		labelAttachmentNameFormData.left = new FormAttachment(labelAttachment, 5);
		labelAttachmentNameFormData.right = new FormAttachment(100, 5);
		labelAttachmentNameFormData.top = new FormAttachment(0, -2);
		labelAttachmentName.setLayoutData(labelAttachmentNameFormData);
		labelAttachmentName.setText("");		
		
		return control;
	}

	@Override
	public void updateValue() {
	}

	@Override
	protected void initEvents() {
	}
}
