/*
 * Rejects a name that is blank or for which ClientBelmemexNameValidator returns any entries,
 * returning the blank-field message first, otherwise the dialog warning or null.
 */
package com.belmemex.workplace.ui.validators;

import com.belmemex.services.cud.utils.ClientBelmemexNameValidator;
import com.belmemex.workplace.util.DialogPropertiesHelper;

public class BelmemexNameInputValidator extends EmptyInputFieldValidator {

	public BelmemexNameInputValidator(String name) {
		super(name);
	}

	@Override
	public String isValid(String value) {
		String errorString = super.isValid(value);
		if (null != errorString) {
			return errorString;
		}
		
		// Only the number of returned entries matters here, so any nonzero size gives the same
		// warning.
		int hasEscapeChars = ClientBelmemexNameValidator.validate(value).size();
		
		if(hasEscapeChars > 0) {
			errorString = DialogPropertiesHelper.getProperty("warning.characters.message", "RegisterDialog");  
		}
		
		return errorString;
	}
}
