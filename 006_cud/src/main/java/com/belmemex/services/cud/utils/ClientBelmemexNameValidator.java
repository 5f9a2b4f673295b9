package com.belmemex.services.cud.utils;

import com.belmemex.cud.client.utils.BelmemexNameValidator;

import java.util.List;

/**
 * This class provides method and properties for use in validating Belmemex names.
 */
public class ClientBelmemexNameValidator {

    /**
     * Error codes are distinct values 1 through 5; keep each new code unique.
     */
    public static final int CHARACTERS_RULE_ERROR = 1;
    public static final int START_CHARACTER_RULE_ERROR = 2;
    public static final int END_CHARACTER_RULE_ERROR = 3;
    public static final int DOTS_RULE_ERROR = 4;
    public static final int LENGTH_RULE_ERROR = 5;

    /**
     * Validates a Belmemex name.  Returns to the caller the List of errors reported by the client validator.
     *
     * @param aNameToValidate String containing the Belmemex name to validate.
     *
     * @return List of the errors encountered, as returned by the client validator.
     */
    public static List validate(String aNameToValidate) {
        // Delegates without checking, so null or empty input is handled by the client validator,
        // and its List is returned unchanged.
        return BelmemexNameValidator.validate(aNameToValidate);
    }
}
