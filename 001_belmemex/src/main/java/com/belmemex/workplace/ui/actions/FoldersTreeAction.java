/*
 * Base action for folder-tree commands; it holds the dynamic space adapter that subclasses read,
 * and setDSAdapter replaces it after construction.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;

import org.eclipse.jface.action.Action;

public class FoldersTreeAction extends Action
{
	protected IDynamicSpaceAdapter dsAdapter;
	
	public FoldersTreeAction(IDynamicSpaceAdapter dsAdapter)
	{
		this.dsAdapter = dsAdapter;
	}
	
	public void setDSAdapter(IDynamicSpaceAdapter dsAdapter)
	{
		this.dsAdapter = dsAdapter;
	}
}
