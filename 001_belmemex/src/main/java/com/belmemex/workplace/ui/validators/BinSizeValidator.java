/*
 * Accepts bin size text only when it parses as an int of zero or more.
 */
package com.belmemex.workplace.ui.validators;

import com.belmemex.workplace.util.UIPropertiesHelper;

public class BinSizeValidator extends AbstractInputFieldValidator {

	public BinSizeValidator(String fieldCaption) {
		super(fieldCaption);
	}

	@Override
	public String isValid(String value) {
		String msg = null;
		int binSize = 0;
		try {
			binSize = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			msg = UIPropertiesHelper.getProperty("validation.dialogTitle.invalidBinSize");
		}
		// A parse failure and a negative number give the same message, so "abc" and "-3" fail
		// alike while "0" passes.
		if (null == msg){
			if (binSize < 0){
				msg = UIPropertiesHelper.getProperty("validation.dialogTitle.invalidBinSize");
			}
		}
		return msg;
	}

}
