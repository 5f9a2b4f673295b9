package com.belmemex.workplace.ui.validators;

import com.belmemex.core.validation.EmailValidator;

/**
 * This class is responsible for providing functionalities to perform standard
 * validation against simple input field.
 * 
 */
public class EmailNotEmptyInputFieldValidator extends EmptyInputFieldValidator {

    /**
     * Initialized with field caption
     * 
     * @param fieldCaption
     *            - fieldCaption (word with capital first letter)
     */
    public EmailNotEmptyInputFieldValidator(String fieldCaption) {
        super(fieldCaption);
    }

    @Override
    public String isValid(String newValue) {
        String result = super.isValid(newValue);
        if (null != result) {
            // Builds the same empty-field message as the parent, since it uses the same key and
            // caption.
            result = formatErrorMessge("validation.error.message.empty", fieldCaption);
            return result;
        }
        // Reached only for non-blank input, so the email check never receives null.
        return isValidEmail(newValue);
    }

    private String isValidEmail(String email) {
        String result = null;
        if (!EmailValidator.validateEmail(email)) {
            result = formatErrorMessge("validation.error.message.email", fieldCaption);
        }
        return result;
    }
}
