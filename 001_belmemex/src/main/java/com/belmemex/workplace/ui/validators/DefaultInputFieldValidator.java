package com.belmemex.workplace.ui.validators;

/**
 * This class is responsible for providing functionalities to perform standard
 * validation against simple input field.
 * 
 */
public class DefaultInputFieldValidator extends EmptyInputFieldValidator {

    protected int maxLength;

    /**
     * Initialized with field maximum length and field caption
     * 
     * @param maxLength
     *            - allowed field maximum length
     * @param fieldCaption
     *            - field caption (word with capital first letter)
     */
    public DefaultInputFieldValidator(int maxLength, String fieldCaption) {
        super(fieldCaption);
        this.maxLength = maxLength;
    }

    /**
     * Checks that the input is not empty and not longer than the maximum length
     * 
     * @param newValue
     *            - input value
     * @return error message if input is not valid, null otherwise
     */
    @Override
    public String isValid(String newValue) {
        // The empty check runs first, so newValue is non-null below and blank input reports
        // emptiness rather than length.
        String result = super.isValid(newValue);
        if (null != result) {
            return result;
        }
        // Counts untrimmed characters. With maxLength 10, "  abcdefghi" (11 characters) is
        // rejected.
        if (newValue.length() > maxLength) {
            result = formatErrorMessge("validation.error.message.length", fieldCaption, maxLength);
        }
        return result;
    }
}
