package com.belmemex.workplace.util;

/**
 * The Enum CUDErrorType.
 */
public enum CUDErrorType {
    
    /** No connection to server. */
    NoConnection("cud.error.title.noConnection", "cud.error.message.noConnection"),
    
    /** Cannot save encrypted passoword. */
    RememberMe("cud.error.title.rememberMeProblem", "cud.error.message.rememberMeProblem"),
    
    /** The common operation error. */
    Common("cud.error.title.common", "cud.error.message.common"),
    
    /** Profile initialization error. */
    InitProfileFailed("cud.error.title.init", "cud.error.message.init"),
    
    /** Bad e-mail address. */
    BadEmail("cud.error.title.email", "cud.error.message.email");
    
    /** The title. */
    private String title;
    
    /** The message. */
    private String message;

    /**
     * Instantiates a new CUD error type.
     * 
     * @param title the title key
     * @param message the message key
     */
    CUDErrorType(String title, String message) {
        // Both texts are resolved once, when the enum is first used. A later locale change or
        // bundle reload does not update them.
        this.title = UIPropertiesHelper.getProperty(title);
        this.message = UIPropertiesHelper.getProperty(message);
    }

    /**
     * Gets the title.
     * 
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets the message.
     *
     * @return the message
     */
    public String getMessage() {
        return message;
    }

}
