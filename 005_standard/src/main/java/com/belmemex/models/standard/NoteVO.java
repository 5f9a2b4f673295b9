/*
 * Value object for a note: subject, subtitle and text, all held as public strings.
 */
package com.belmemex.models.standard;

import com.belmemex.models.base.BObjectVO;

public class NoteVO extends BObjectVO {
	
	public String subject;
	public String subtitle;
	public String text;
}
