/*
 * Public-field value object carrying a sequence's name and last id value.
 */
package com.belmemex.models.base;

public class SequenceVO extends AObjectVO {		
	public String name;	
	public Integer lastIdValue;
}
