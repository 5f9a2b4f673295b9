package com.belmemex.workplace.ui.validators;

/**
 * This class is responsible for providing functionalities to perform standard
 * validation against multiple input fields.
 *
 */
abstract class AbstractMultipleInputFieldValidator implements IMultipleInputFieldValidator {

    /**
     * Captions used as message arguments, in the order passed to the constructor.
     */
    protected String[] fieldCaptions;

    /**
     * Initialized with field captions
     *
     * @param fieldCaptions
     *            - field captions (word with capital first letter)
     */
    public AbstractMultipleInputFieldValidator(String... fieldCaptions) {
        this(false, fieldCaptions);
    }

    /**
     * Initialized with field captions
     *
     * @param keepFieldCaptionNameStyle
     *            - keep field name style
     * @param fieldCaptions
     *            - field captions (word with capital first letter)
     */
    public AbstractMultipleInputFieldValidator(boolean keepFieldCaptionNameStyle, String... fieldCaptions) {
        // With keepFieldCaptionNameStyle set, the caller's array is stored as passed, so later
        // changes to it show up in messages. Otherwise a new array is built.
        this.fieldCaptions = keepFieldCaptionNameStyle ? fieldCaptions : removeCapitalStyle(fieldCaptions);
    }

    /**
     * Creates error message with given arguments
     * 
     * @param propertyName
     *            - name of error message property
     * @param fieldCaptions
     *            - error message arguments
     * @return created message
     */
    protected static String formatErrorMessge(String propertyName, Object... fieldCaptions) {
        // Delegates so that single-field and multi-field validators share the missing-key fallback
        // and the formatting.
        return AbstractInputFieldValidator.formatErrorMessge(propertyName, fieldCaptions);
    }

    /**
     * Meant to convert camel notation to space notation
     * 
     * @param camelString
     *            - string in camel notation
     * @return converted string
     */
    protected static String removeCapitalStyle(String camelString) {
        return AbstractInputFieldValidator.removeCapitalStyle(camelString);
    }

    /**
     * Meant to convert camel notation to space notation
     * 
     * @param camelStrings
     *            - strings in camel notation
     * @return converted strings
     */
    protected static String[] removeCapitalStyle(String... camelStrings) {
        // The result has the same length and order as the input. An empty input gives an empty
        // array.
        String[] spaceStyledStrings = new String[camelStrings.length];
        for (int i = 0; i < camelStrings.length; i++) {
            spaceStyledStrings[i] = removeCapitalStyle(camelStrings[i]);
        }
        return spaceStyledStrings;
    }
}
