/*
 * Pairs model metadata with an object stream from which the container's content is read.
 */
package com.belmemex.workplace.services.template.workspace;

import com.belmemex.repository.ModelInfo;

import java.io.ObjectInputStream;

/**
 * Content of the container
 *
 */
public interface IWorkspaceContainer
{
	
	public ModelInfo getModelInfo();
	public ObjectInputStream getContent();
	
	
}
