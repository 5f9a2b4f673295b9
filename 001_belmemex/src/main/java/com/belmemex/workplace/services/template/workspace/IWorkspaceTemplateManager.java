package com.belmemex.workplace.services.template.workspace;

import java.util.Collection;

/**
 *  Manger of the workspace templates
 *  
 * 
 */
public interface IWorkspaceTemplateManager
{
	public Collection<IWorkspaceTemplate> getAvailableTemplates();
	
	/**
	 * The Boolean return type allows null as well as true or false.
	 */
	public Boolean addTemplate(IWorkspaceTemplate template);
	public void removeTemplate(IWorkspaceTemplate template);

	/**
	 * Retrieving of template by identifier
	 */
	public IWorkspaceTemplate getTemplate(Object modelInfo);
}
