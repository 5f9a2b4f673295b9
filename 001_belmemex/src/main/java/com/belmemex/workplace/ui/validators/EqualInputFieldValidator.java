package com.belmemex.workplace.ui.validators;

/**
 * This class is responsible for providing functionalities to perform standard
 * validation against groups of related fields.
 * 
 * 
 */
public class EqualInputFieldValidator extends AbstractMultipleInputFieldValidator {

    /**
     * Initialized with field captions
     * 
     * @param fieldCaptions
     *            - field caption (word with capital first letter)
     */
    public EqualInputFieldValidator(String... fieldCaptions) {
        super(fieldCaptions);
    }

    /**
     * Initialized with field captions
     * 
     * @param fieldCaptions
     *            - fieldCaption (word with capital first letter)
     * @param keepFieldCaptionNameStyle
     *            keep field name style
     */
    public EqualInputFieldValidator(boolean keepFieldCaptionNameStyle, String... fieldCaptions) {
        super(keepFieldCaptionNameStyle, fieldCaptions);
    }

    @Override
    public String areValid(String... newValues) {
        String result = null;
        // Needs at least one value with a non-null first entry. A later null counts as unequal.
        // Comparison is exact and case-sensitive.
        String firstInput = newValues[0];
        for (int i = 1; i < newValues.length; i++) {
            if (!firstInput.equals(newValues[i])) {
                // The cast spreads the captions as separate {0}, {1}, ... arguments instead of one
                // array argument. Any mismatch names all captions.
                result = formatErrorMessge("validation.error.message.equal", (Object[]) fieldCaptions);
                break;
            }
        }
        return result;
    }
}
