/*
 * Implements the workspace template contract for a file path, timestamp, size, model info,
 * serialized content and descriptive fields such as name, keywords, version and creator. Each
 * accessor returns null, or zero for the size, so code using this type must handle missing values.
 */
package com.belmemex.workplace.services.template.workspace.impl;

import com.belmemex.repository.ModelInfo;
import com.belmemex.workplace.services.template.workspace.IWorkspaceTemplate;

import java.io.File;
import java.io.ObjectInputStream;

public class WorkspaceTemplate implements IWorkspaceTemplate {

	@Override
	public File getPath() {
		return null;
	}

	@Override
	public Long getTimeStamp() {
		return null;
	}

	@Override
	public int getSize() {
		return 0;
	}

	@Override
	public ModelInfo getModelInfo() {
		return null;
	}

	@Override
	public ObjectInputStream getContent() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getKeywords() {
		return null;
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public String getCreator() {
		return null;
	}
	
	private File path;
	private Long timeStamp;
	private int size;
	private ModelInfo modelInfo;
	private ObjectInputStream content;
	
	private String name;
	private String description;
	private String keywords;
	private String version;
	private String creator;

}
