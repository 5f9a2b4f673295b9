package com.belmemex.workplace.ui.validators;

/**
 * This interface is responsible for providing functionalities to perform
 * validation against multiple input fields.
 * 
 */
public interface IMultipleInputFieldValidator {

    /**
     * Indicates whether all given inputs valid or not
     * 
     * @param newValues
     *            - input values
     * @return error message if one of input is not valid, null otherwise
     */
    String areValid(String... newValues);
}
