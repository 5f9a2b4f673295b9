package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.models.base.Folder;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Composite;

/**
 * Composite consists Folders and Objects Panes
 */
public abstract class AbstractMainPane extends Composite {

	public static final String ADD_FOLDER_ACTION = "addFolderAction"; //$NON-NLS-1$
	public static final String ADD_SUB_FOLDER_ACTION = "addSubFolderAction"; //$NON-NLS-1$

	private IDynamicSpaceAdapter dynamicSpaceAdapter;

	/**
	 * Kept in registration order; a listener added twice is held twice, and remove drops one
	 * occurrence.
	 */
	protected List<IPaneChangedListener> mainPaneListeners = new ArrayList<IPaneChangedListener>();

	/**
	 * Add listener
	 * 
	 * @param listener
	 *            IPaneChangedListener
	 */
	public void addPaneChangedListener(IPaneChangedListener listener) {
		mainPaneListeners.add(listener);
	}

	/**
	 * Remove listener
	 * 
	 * @param listener
	 *            IPaneChangedListener
	 */
	public void removePaneChangedListener(IPaneChangedListener listener) {
		mainPaneListeners.remove(listener);
	}

	/**
	 * Package-private, so panes come from create or from subclasses in this package.
	 */
	AbstractMainPane(Composite parent, int style, IDynamicSpaceAdapter adapter) {
		super(parent, style);
		this.dynamicSpaceAdapter = adapter;
	}

	/**
	 * Create Main Pane
	 * 
	 * @param parent
	 * @param style
	 * @param dsAdapter
	 *            dynamic space adapter
	 * @return AbstractMainPane
	 */
	public static AbstractMainPane create(Composite parent, int style, IDynamicSpaceAdapter dsAdapter) {
		// Always returns a MainPane.
		return new MainPane(parent, style, dsAdapter);
	}

	/**
	 * Set once at construction; there is no setter.
	 */
	public IDynamicSpaceAdapter getDynamicSpaceAdapter() {
		return dynamicSpaceAdapter;
	}

	/**
	 * Update title
	 */
	public abstract void updateTitle();

	/**
	 * Get object pane
	 * 
	 * @return AbstractObjectPane
	 */
	public abstract AbstractObjectsPane getObjectsPane();

	/**
	 * Get current folder
	 * 
	 * @return Folder
	 */
	public abstract Folder getFolder();

	/**
	 * Get current selected Folder
	 * 
	 * @return Folder
	 */
	public abstract Folder getSelectedFolder();

	/**
	 * Set current folder
	 * 
	 * @param folder
	 *            Folder for setting
	 */
	public abstract void setFolder(Folder folder);

	/**
	 * Get folder action
	 * 
	 * @param actionId
	 *            Action ID
	 * @return folder tree Action
	 */
	public abstract IAction getFolderAction(String actionId);

	public abstract void reloadObjectPane();

	public abstract void refreshFolders();

	protected abstract EditTableLayoutAction getEditTableLayoutAction();

	protected abstract void close();

}
