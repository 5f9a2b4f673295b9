package com.belmemex.workplace.ui.validators;

import com.belmemex.core.validation.EmailValidator;
import com.belmemex.workplace.util.TextUtils;

/**
 * This class is responsible for providing email validation against simple input
 * field. By default passed input argument considered as empty
 * 
 */
public class EmailInputFieldValidator extends AbstractInputFieldValidator {

    /**
     * Initialized with field caption
     * 
     * @param fieldCaption
     *            - fieldCaption (word with capital first letter)
     */
    public EmailInputFieldValidator(String fieldCaption) {
        super(fieldCaption);
    }

    @Override
    public String isValid(String newValue) {
        // Input that TextUtils treats as empty is accepted, which makes the field optional.
        if (TextUtils.isEmpty(newValue)) {
            return null;
        }
        return isValidEmail(newValue);

    }

    private String isValidEmail(String email) {
        String result = null;
        if (!EmailValidator.validateEmail(email)) {
            // The caption, not the rejected address, goes into the message.
            result = formatErrorMessge("validation.error.message.email", fieldCaption);
        }
        return result;
    }
}
