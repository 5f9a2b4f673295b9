/*
 * Picks the SWT wrapper for each UI component model and builds it on the parent composite. It
 * first checks the component's type in a fixed order, where the first match wins. It then refines
 * the choice by component name and, for edits, by the source attribute's type. Each wrapper builds
 * and wires its control in its constructor, so the factory only creates the object.
 */
package com.belmemex.forms.swt;

import com.belmemex.forms.UICheck;
import com.belmemex.forms.UICombo;
import com.belmemex.forms.UICommand;
import com.belmemex.forms.UIComponent;
import com.belmemex.forms.UIEdit;
import com.belmemex.forms.UIImage;
import com.belmemex.forms.UILabel;
import com.belmemex.forms.UILongBinaryArea;
import com.belmemex.forms.UIPanel;
import com.belmemex.forms.UISelectionArea;
import com.belmemex.forms.UITab;
import com.belmemex.forms.UITextArea;
import com.belmemex.repository.TypeDescriptor;
import com.belmemex.repository.runtime.IAttributeDescriptor;

import org.eclipse.swt.widgets.Composite;

/**
 * The SWTComponentFactory is used for creating SWT components by
 * UI components.
 * 
 */
class SWTComponentFactory {
	
	/**
	 * Creates the component in the specified parent composite.
	 * 
	 * @param parent the parent composite.
	 * @param uiComponent the UI component to be created.
	 * @return the SWTComponent.
	 */
	static SWTComponent createControl(Composite parent, UIComponent uiComponent) {
		
		SWTComponent control = null;
		
		// The checks run in this order and stop at the first match, so a component matching two
		// types gets the earlier branch.
		if (uiComponent instanceof UITab){
			
			control = new SWTTabFolder(parent,uiComponent);
			
		}
		else if (uiComponent instanceof UIPanel){
			
			control = new SWTPanel(parent, uiComponent);
			
		}
		else if (uiComponent instanceof UICheck) {
		
			control = new SWTCheck(parent, uiComponent);
			
		}
		else if (uiComponent instanceof UICombo) {
			
			// A combo named "statusControl" gets the task-status widget instead of the generic
			// drop-down.
			if (uiComponent.getName().equals("statusControl")) {
				
				control = new SWTTaskStatus(parent, uiComponent);
			}
			else {
				
				control = new SWTCombo(parent, uiComponent);
			}
		}
		else if (uiComponent instanceof UICommand) {
			
			// A command named "changeLogControl" becomes a link rather than a button.
			if (uiComponent.getName().equals("changeLogControl")) {
				
				control = new SWTLink(parent, uiComponent);
			}
			else {
				
				control = new SWTCommand(parent, uiComponent);
			}
		}
		else if (uiComponent instanceof UIEdit) {
			
			// For edits, the source attribute's type chooses the widget: date or date-time becomes
			// a time control for the due and start fields and a date control otherwise. USERNAME
			// gets the name drop-down, INTEGER a spinner, and any other type, or a missing
			// attribute, a plain edit.
			IAttributeDescriptor desc = ((UIEdit) uiComponent).getSourceAttribute();
			
			if (desc != null) {
				
				if (desc.getType().equals(TypeDescriptor.DATE) || desc.getType().equals(TypeDescriptor.DATETIME)) {
					
					if (uiComponent.getName().equals("dueTimeControl") || uiComponent.getName().equals("startTimeControl")) {
					
						control = new SWTTime(parent, uiComponent);
					}
					else {
						
						control = new SWTDate(parent, uiComponent);
					}
				}
				else if (desc.getType().equals(TypeDescriptor.USERNAME)) {
					control = new SWTAssignedToCombo(parent, uiComponent);
				}
				else if (desc.getType().equals(TypeDescriptor.INTEGER)) {
					
					control = new SWTSpinner(parent, uiComponent);
				}
				else {
					
					control = new SWTEdit(parent, uiComponent);
				}
			}
			else {
				
				control = new SWTEdit(parent, uiComponent);
			}
		}
		else if (uiComponent instanceof UIImage) {

			control = new SWTImage(parent, uiComponent);
		}
		else if (uiComponent instanceof UILabel) {

			control = new SWTLabel(parent, uiComponent);
		}
		else if (uiComponent instanceof UILongBinaryArea) {

			/* no SWT component for this type */
			control = null;
		}
		else if (uiComponent instanceof UISelectionArea) {

			control = new SWTSelectionArea(parent, uiComponent);
		}
		else if (uiComponent instanceof UITextArea) {

			control = new SWTTextArea(parent, uiComponent);
		}
		
		// The returned wrapper has already created, laid out, filled and wired its control and
		// registered as a change listener on the component.
		return control;
	}
	
}
