/*
 * Shared constants for SWT forms: one key string plus form margin and control gap sizes.
 */
package com.belmemex.forms.swt;

public interface SWTConstants {
	
	/**
	 * Implementing classes can use these constants without qualifying them.
	 */
	public final static String SWT_BELMEMEX_CONTROL_KEY = "BelmemexSWTControl";

	/**
	 * Margin for form
	 */
	public final static int FORM_HORIZONTAL_MARGIN = 12;
	public final static int FORM_VERTICAL_MARGIN = 12;
	
	/**
	 * Gap between controls
	 */
	public final static int CONTROL_GAP = 5;
	
}
