package com.belmemex.workplace.ui.validators;

import com.belmemex.workplace.util.UIPropertiesHelper;

import java.text.MessageFormat;
import java.util.MissingResourceException;

/**
 * This class is responsible for providing functionalities to perform standard
 * validation against simple input field.
 *
 */
abstract class AbstractInputFieldValidator implements IInputFieldValidator {

    /**
     * Normalised caption that subclasses pass as an argument to their error messages.
     */
    protected String fieldCaption;

    /**
     * Initialized with field caption
     *
     * @param fieldCaption
     *            - field caption (word with capital first letter). All letters
     *            after the first one are lower-cased
     */
    public AbstractInputFieldValidator(String fieldCaption) {
        this(fieldCaption, false);
    }

    /**
     * Initialized with field caption
     *
     * @param fieldCaption
     *            - field caption (word with capital first letter). All letters
     *            after the first one are lower-cased
     * @param keepFieldCaptionNameStyle
     *            keep field name style
     */
    public AbstractInputFieldValidator(String fieldCaption, boolean keepFieldCaptionNameStyle) {
        // Needs a non-null, non-empty caption: substring(1) throws on an empty string. For
        // example, "USER NAME" becomes "User name".
        String lowerCaseRest = fieldCaption.substring(1).toLowerCase();
        String caption = fieldCaption.charAt(0) + lowerCaseRest;
        this.fieldCaption = keepFieldCaptionNameStyle ? caption : removeCapitalStyle(caption);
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
        // A key missing from the properties becomes the pattern itself, so lookup never fails.
        String message = null;
        try {
            message = UIPropertiesHelper.getProperty(propertyName);
        } catch (MissingResourceException e) {
            message = propertyName;
        }
        // MessageFormat fills {0}, {1}, ... from fieldCaptions in order. A single quote starts
        // literal text, so apostrophes in patterns must be doubled.
        message = MessageFormat.format(message, fieldCaptions);
        return message;
    }

    /**
     * Meant to convert camel notation to space notation; currently returns
     * the string unchanged
     * 
     * @param camelString
     *            - string in camel notation
     * @return converted string
     */
    protected static String removeCapitalStyle(String camelString) {
        //TODO implement
        return camelString;
    }
}
