package com.belmemex.objectmanager;

import java.io.Serializable;
import java.util.ResourceBundle;

/**
 * Interface, which define object validator.
 * Validator validates object data due to use metamodel definitions and logic rules.
 */

public interface IObjectValidator extends Serializable {	
    /**
     * Loaded when the interface is initialized. If the bundle is missing, getBundle throws
     * MissingResourceException and the interface cannot be initialized.
     */
    public static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.belmemex.objectmanager.messages"); 
    
    /**
     * Validate object data.
     * @param object to verify.
     * @return result of verification
     */
    public ValidationResult validate(IObject object);
    
    /**
     * Validate object data.
     * @param object to verify.
     * @return true if object is valid
     */
    public boolean isValid(IObject object);
}
