/*
 * Callbacks told of a changed month, year or whole date, each given a Date.
 */
package com.belmemex.forms.swt.date;

import java.util.Date;

public interface IDateChangeListener {
	
	public void monthChanged( final Date pDate );
	
	public void yearChanged( final Date pDate );
	
	public void dateChanged( final Date pDate );
	
}
