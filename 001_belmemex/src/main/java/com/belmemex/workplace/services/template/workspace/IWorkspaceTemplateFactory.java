/*
 * Builds a workspace template from an existing dynamic space adapter.
 */
package com.belmemex.workplace.services.template.workspace;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;

/**
 * Factory to build Space Template
 * 
 */
public interface IWorkspaceTemplateFactory
{

	public IWorkspaceTemplate createWorkspaceTemplate(IDynamicSpaceAdapter source);
}
