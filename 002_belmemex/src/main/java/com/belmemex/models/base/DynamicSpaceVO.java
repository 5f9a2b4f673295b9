/*
 * Public-field value object carrying a space's description, name and domain id.
 */
package com.belmemex.models.base;

public class DynamicSpaceVO extends AObjectVO {	
	public String description;
	public String name;
	public String domainId;	
}
