/*
 * Read-only descriptive strings of a template: name, description, keywords, version and creator.
 */
package com.belmemex.workplace.services.template.workspace;

/**
 * Template description
 * 
 */
public interface ITemplateInfo
{
	public String getName();
	public String getDescription();
	public String getKeywords();
	public String getVersion();
	public String getCreator();
}
