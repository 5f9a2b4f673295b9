package com.belmemex.workplace.ui.dialog.properties;

/**
 * For pages implementing this, PropertiesDialog adds a Cancel button, checks isValid and calls
 * save on OK, and calls cancel on Cancel or on any close without a save.
 */
public interface IEditableProperitesPage {
    /**
     * Validate dialog name and other fields
     * @return true if inputs are valid else return false
     */
    public boolean isValid();
    
    /**
     * When inputs are invalid errorMessage is returned
     * @return error message
     */
    public String getErrorMessage();
    
    /**
     * Save changes to object
     */
    public void save();
    
    /**
     * Revert changes if needed
     */
    public void cancel();
}
