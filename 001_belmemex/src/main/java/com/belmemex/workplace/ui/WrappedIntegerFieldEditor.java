/*
 * Integer preference field that validates on every keystroke and treats a disabled text control as
 * always valid. setText, isInitialized and isEmpty act on the text control directly, so a page can
 * fill or inspect the field without going through the preference store.
 */
package com.belmemex.workplace.ui;

import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;

public class WrappedIntegerFieldEditor extends IntegerFieldEditor {

	
	public WrappedIntegerFieldEditor(String name, String labelText, Composite parent,
			int textLimit) {
		super(name, labelText, parent, textLimit);
		setValidateStrategy(StringFieldEditor.VALIDATE_ON_KEY_STROKE);		
	}

	public WrappedIntegerFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
		setValidateStrategy(StringFieldEditor.VALIDATE_ON_KEY_STROKE);		
	}	
	
	/**
	 * Does nothing until the text control exists, and the preference store is left untouched.
	 */
	public void setText( int value  ) {
		if ( getTextControl() != null ) {
			getTextControl().setText( Integer.toString(value) );
		}
	}	
	
	/**
	 * A disabled field counts as valid whatever it contains, so it never blocks the page.
	 */
	public boolean isValid() {
		if ( this.getTextControl().isEnabled() ) {
			return super.isValid();
		}
		return true;
	}
	
	public boolean isInitialized() {
		if ( this.getTextControl() == null ){
			return false;	
		}
		return true;
	}
	
	public void refreshValidState() {
		super.refreshValidState();
	}
	
	/**
	 * True when the text is null or of length zero; it needs the text control to exist.
	 */
	public boolean isEmpty() {
		
		if ( getTextControl().getText() == null || getTextControl().getText().length() <= 0 ) {
			return true;
		}		
		return false;
	}
}
