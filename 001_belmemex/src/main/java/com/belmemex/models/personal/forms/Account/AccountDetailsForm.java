/*
 * Backs an account form whose edits hold first name, last name and email. Fields are checked both
 * on demand in validate() and one at a time by a modify listener that beforeShow() registers. A
 * failing field puts the form into FORM_ERROR_STATE and marks its control invalid with a localized
 * message. The isModified flag and the form state together decide, through updateCommand, whether
 * the OK control is enabled. OK saves, announces the profile, then closes the form.
 */
package com.belmemex.models.personal.forms.Account;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.validation.EmailValidator;
import com.belmemex.forms.IModifyDataListener;
import com.belmemex.forms.UIComponent;
import com.belmemex.forms.UIEdit;
import com.belmemex.forms.UIForm;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.ui.WorkplacePlugin;

public class AccountDetailsForm extends UIForm {

    private final static Log log = LogService.getLog(AccountDetailsForm.class);
    
	/**
	 * Control name of the OK button, whose enabled state updateCommand sets.
	 */
	private final static String OK = "ok";

	/* edits */
	private final static String EDIT17 = "edit17";	/* email */
	private final static String EDIT3 = "edit3";	/* first name */
	private final static String EDIT4 = "edit4";	/* last name */

	/**
	 * Set by markModified and markInvalid, cleared only in beforeShow, and read by updateCommand.
	 */
	private boolean isModified = false;
	

	/**
	 * Checks the three fields independently, so one pass can mark several controls invalid. A name
	 * fails only when it is null or exactly ""; a name of only spaces passes.
	 */
	public void validate() {

        if (((UIEdit) getControl(EDIT3)).getValue() == null || 
        		((UIEdit) getControl(EDIT3)).getValue().equals("") )
        {
            setFormState(FORM_ERROR_STATE);
            markInvalid(getControl(EDIT3), WorkplacePlugin.getResourceString("Account.firstNameIsEmptyError"));
        } 	
        
        if (((UIEdit) getControl(EDIT4)).getValue() == null || 
        		((UIEdit) getControl(EDIT4)).getValue().equals("") )
        {
            setFormState(FORM_ERROR_STATE);
            markInvalid(getControl(EDIT4), WorkplacePlugin.getResourceString("Account.lastNameIsEmptyError"));
        } 	
        
        // The email fails when it is null or when EmailValidator rejects its string form. An empty
        // email has no separate check and goes to the validator.
        if ( (((UIEdit) getControl(EDIT17)).getValue() == null) ||
        	!EmailValidator.validateEmail( ((UIEdit) getControl(EDIT17)).getValue().toString() ))
        {
            setFormState(FORM_ERROR_STATE);
            markInvalid((UIEdit)getControl(EDIT17), WorkplacePlugin.getResourceString("Account.emailIsEmptyError"));
        } 	
	}


	/**
	 * The steps run in order: save, announce the profile with the presence service's current
	 * enabled flag, then close. If save throws, the announcement and close are skipped; the
	 * exception is logged and the form stays open.
	 */
	public void okOnExecute() {
		try {
			save();
			// update profile data
			PresenceService.getInstance().announceProfile(PresenceService.getInstance().isEnabled());
			close();
		} catch (Exception e) {
            log.error("okOnExecute()", e);		
		}
	}

	
	public void cancelOnExecute() {
		cancel();
	}

	public void beforeShow() {
		// A new listener is added on each beforeShow call. Only the check whose control is the
		// event source runs, so editing one field never marks another.
		addModifyDataListener(new IModifyDataListener() {
            public void modifyValue(UIComponent source) {
                if (source == getControl(EDIT3) &&
                   (((UIEdit) getControl(EDIT3)).getValue() == null ||
            		((UIEdit) getControl(EDIT3)).getValue().equals("") ))
                {
                    setFormState(FORM_ERROR_STATE);
                    markInvalid(getControl(EDIT3), WorkplacePlugin.getResourceString("Account.firstNameIsEmptyError"));
                }

                if (source == getControl(EDIT4) &&
                        (((UIEdit) getControl(EDIT4)).getValue() == null ||
                                ((UIEdit) getControl(EDIT4)).getValue().equals("") ))
                {
                    setFormState(FORM_ERROR_STATE);
                    markInvalid(getControl(EDIT4), WorkplacePlugin.getResourceString("Account.lastNameIsEmptyError"));
                }
                
                if ( source == getControl(EDIT17) && 
                    ((((UIEdit) getControl(EDIT17)).getValue() == null) ||
                    !EmailValidator.validateEmail( ((UIEdit) getControl(EDIT17)).getValue().toString() )) )
                {
                    setFormState(FORM_ERROR_STATE);
                    markInvalid((UIEdit)getControl(EDIT17), WorkplacePlugin.getResourceString("Account.emailIsEmptyError"));
                }

                
            }
		
            // Recomputes the OK control's state after a value is reported invalid.
            public void invalidValue(UIComponent source, String eventName) {
				updateCommand();
			}
            public void reload() {}
		});
		
		// Reset after the listener is added, so OK starts disabled until an edit marks the form
		// modified.
		isModified = false;
		updateCommand();
	}

	/**
	 * OK is enabled only in FORM_NORMAL_STATE and when something was modified; any other state
	 * disables it.
	 */
	private void updateCommand()
	{
		if (getFormState() == FORM_NORMAL_STATE)
			getControl(OK).setEnabled(isModified);
		else
			getControl(OK).setEnabled(false);
	}

	/**
	 * Any edit sets the flag, which enables OK while the form is in normal state.
	 */
	protected void markModified(UIComponent source)
	{
		super.markModified(source);
		isModified = true;
		updateCommand();
	}

	/**
	 * An invalid mark also counts as a modification, but every call in this form follows
	 * setFormState(FORM_ERROR_STATE), so OK stays disabled.
	 */
	protected void markInvalid(UIComponent source, String invalidString)
	{
		super.markInvalid(source, invalidString);
		isModified = true;
		updateCommand();
	}	
}
