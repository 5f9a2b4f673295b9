package com.belmemex.workplace.ui.validators;

/**
 * This interface is responsible for providing functionalities to perform
 * validation against simple input field.
 * 
 */
public interface IInputFieldValidator {

    /**
     * Indicates whether given input is valid or not
     * 
     * @param newValue
     *            - input value
     * @return error message if input is not valid, null otherwise
     */
    String isValid(String newValue);

}
