package com.belmemex.workplace.ui.validators;

/**
 * This class is responsible for providing database field length limit
 * validation against simple input field. By default passed input argument
 * considered as not empty
 * 
 */
public class DBLengthLimitValidator extends AbstractInputFieldValidator {

    /**
     * Parameter object for passing State field
     */
    public static final int PARAM_STATE = 0;
    /**
     * Parameter objects for passing Phone fields
     */
    public static final int PARAM_OFFICE_PHONE = 1, PARAM_MOBILE_PHONE = 2, PARAM_HOME_PHONE = 3;
    /**
     * Parameter object for passing Mail fields
     */
    public static final int PARAM_PRIMARY_MAIL = 4, PARAM_SECONDARY_MAIL = 5;

    private int DB_LENGTH_STATE = 30;
    private int DB_LENGTH_PHONE = 30;
    private int DB_LENGTH_MAIL = 100;

    public DBLengthLimitValidator(String fieldCaption) {
        super(fieldCaption, true);
    }

    @Override
    public String isValid(String newValue) {
        // Always accepts. Length checks need the two-argument form.
        return null;
    }

    /**
     * fieldType must be one of the PARAM_ constants, because any other value leaves the limit at 0
     * and every non-empty value fails. newValue must not be null.
     */
    public String isValid(String newValue, int fieldType) {
        String result = null;
        int length = newValue.length();
        int lengthLimit = 0;
        switch (fieldType) {
            case PARAM_STATE:
                lengthLimit = DB_LENGTH_STATE;
                break;
            case PARAM_OFFICE_PHONE:
            case PARAM_MOBILE_PHONE:
            case PARAM_HOME_PHONE:
                lengthLimit = DB_LENGTH_PHONE;
                break;
            case PARAM_PRIMARY_MAIL:
            case PARAM_SECONDARY_MAIL:
                lengthLimit = DB_LENGTH_MAIL;
                break;
        }
        if (length > lengthLimit) {
            // For example, a 31-character office phone gives a message with the caption and 30.
            result = formatErrorMessge("validation.message.db.exceed.length", fieldCaption, lengthLimit);
        }
        return result;
    }

}
