/*
 * String preference field that validates on every keystroke, treats a disabled text control as
 * valid, and reports whether its text is empty.
 */
package com.belmemex.workplace.ui;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;

public class WrappedStringFieldEditor extends StringFieldEditor {

	
	public WrappedStringFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
		setValidateStrategy(StringFieldEditor.VALIDATE_ON_KEY_STROKE);		
	}

	public void refreshValidState() {
		super.refreshValidState();
	}
	
	/**
	 * When the field is disabled, bad text does not block the page.
	 */
	public boolean isValid() {
		if ( this.getTextControl().isEnabled() ) {
			return super.isValid();
		}
		return true;
	}
	
	
	public boolean isEmpty() {
		if ( getTextControl().getText() == null || getTextControl().getText().length() <= 0 ) {
			return true;
		}		
		return false;
	}
}
