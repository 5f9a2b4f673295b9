/*
 * Workspace container with template description, plus file location, timestamp and integer size.
 */
package com.belmemex.workplace.services.template.workspace;

import java.io.File;

/**
 * Dynamic Space Template
 * 
 */
public interface IWorkspaceTemplate extends IWorkspaceContainer, ITemplateInfo
{
	public File getPath();
	public Long getTimeStamp();
	public int getSize();
}
