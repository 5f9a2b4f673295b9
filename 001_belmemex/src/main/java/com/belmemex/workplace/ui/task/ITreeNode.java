package com.belmemex.workplace.ui.task;

/**
 * A node of a tree that is either a folder or an item.
 *
 */
public interface ITreeNode {

	public ITreeNode getParent();
	
	public ITreeNode[] getChildren();
	
	/**
	 * A node is either a folder or an item, so false means an item.
	 */
	public boolean isFolder();
	
	public String getDisplayName();
	
}
