package com.belmemex.workplace.ui.validators;

/**
 * This class is responsible for providing empty input validation against simple input
 * field. By default passed input argument considered as empty
 * 
 */
public class EmptyInputFieldValidator extends AbstractInputFieldValidator {

    /**
     * Initialized with field caption
     * 
     * @param fieldCaption
     *            - fieldCaption (word with capital first letter)
     */
    public EmptyInputFieldValidator(String fieldCaption) {
        super(fieldCaption);
    }

    /**
     * Initialized with field name
     * 
     * @param fieldCaption
     *            - fieldCaption (word with capital first letter)
     * @param keepFieldCaptionNameStyle
     *            keep field name style
     */
    public EmptyInputFieldValidator(String fieldCaption, boolean keepFieldCaptionNameStyle) {
        super(fieldCaption, keepFieldCaptionNameStyle);
    }

    @Override
    public String isValid(String newValue) {
        String result = null;
        // Null and whitespace-only text both count as empty, so "   " fails. Surrounding spaces on
        // non-blank input are kept in the value subclasses check.
        if (null == newValue || newValue.trim().length() == 0) {
            result = formatErrorMessge("validation.error.message.empty", fieldCaption);
        }
        return result;
    }
}
