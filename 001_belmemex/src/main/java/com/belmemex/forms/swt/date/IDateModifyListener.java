/*
 * Callbacks receiving a modified Date, or a message for an incorrect value.
 */
package com.belmemex.forms.swt.date;

import java.util.Date;

public interface IDateModifyListener {
	
	public void dateModify( final Date pDate);
	
	public void incorrectValue( String pMessage);
	
}
