package com.belmemex.workplace.ui.validators;

/**
 * This class is responsible for providing functionalities to perform standard
 * validation against simple input field.
 * 
 */
public class LengthRangeInputValidator extends EmptyInputFieldValidator {

    /**
     * Both bounds are inclusive.
     */
    protected int minLength;
    protected int maxLength;

    /**
     * Initialized with field minimum and maximum length and field caption
     * 
     * @param fieldCaption
     *            - field caption (word with capital first letter)
     * @param minLength
     *            - allowed field minimum length
     * @param maxLength
     *            - allowed field maximum length
     */
    public LengthRangeInputValidator(String fieldCaption, int minLength, int maxLength) {
        this(fieldCaption, false, minLength, maxLength);
    }

    /**
     * Initialized with field minimum and maximum length and field caption
     * 
     * @param fieldCaption
     *            - field caption (word with capital first letter)
     * @param keepFieldCaptionNameStyle
     *            keep field name style
     */
    public LengthRangeInputValidator(String fieldCaption, boolean keepFieldCaptionNameStyle, int minLength,
            int maxLength) {
        super(fieldCaption, keepFieldCaptionNameStyle);
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    @Override
    public String isValid(String newValue) {
        // Blank input reports the empty message even when minLength is 0.
        String result = super.isValid(newValue);
        if (null != result) {
            return result;
        }
        int length = newValue.length();
        // With min 3 and max 8, "abc" and "abcdefgh" pass and "ab" fails. Length is taken from the
        // untrimmed text.
        if (length < minLength || length > maxLength) {
            result = formatErrorMessge("validation.error.message.length.range", fieldCaption, minLength, maxLength);
        }
        return result;
    }
}
