package com.belmemex.workplace.services.template.workspace;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;

/**
 * Dynamic Space Factory interface
 * Creates workspaces from supported templates or exists
 * 
 */
public interface IWorkspaceFactory
{
	public IDynamicSpaceAdapter createFromTemplate(IWorkspaceTemplate template);
	public IDynamicSpaceAdapter createFromWorkspace(IDynamicSpaceAdapter source);
}
