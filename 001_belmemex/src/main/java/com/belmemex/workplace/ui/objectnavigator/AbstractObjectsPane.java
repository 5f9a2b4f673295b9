package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.models.base.Folder;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * AbstractObjectPane Class
 * 
 */
public abstract class AbstractObjectsPane extends Composite {

	/**
	 * The folder whose objects are shown; replaced through setFolder.
	 */
	protected Folder currentFolder;

	protected IDynamicSpaceAdapter dynamicSpaceAdapter;

	/**
	 * Holds IPaneChangedListener instances in registration order; duplicates are kept and remove
	 * drops the first match.
	 */
	protected List objectPaneListeners = new ArrayList();

	/**
	 * Add listener
	 * 
	 * @param listener
	 *            IPaneChangedListener
	 */
	public void addPaneChangedListener(IPaneChangedListener listener) {
		objectPaneListeners.add(listener);
	}

	/**
	 * Remove listener
	 * 
	 * @param listener
	 *            IPaneChangedListener
	 */
	public void removePaneChangedListener(IPaneChangedListener listener) {
		objectPaneListeners.remove(listener);
	}

	/**
	 * Package-private, so panes come from the create factories or from subclasses in this package.
	 */
	AbstractObjectsPane(Composite parent, int style, IDynamicSpaceAdapter dsAdapter, Folder folder) {
		super(parent, style);
		this.currentFolder = folder;
		this.dynamicSpaceAdapter = dsAdapter;
	}

	/**
	 * Get master viewer
	 * 
	 * @return StructuredViewer
	 */
	public abstract StructuredViewer getMasterViewer();

	/**
	 * Get Master Content Provider
	 * 
	 * @return IObjectsContentProvider
	 */
	public abstract IObjectsContentProvider getMasterContentProvider();

	/**
	 * Get detail viewer
	 * 
	 * @return StructuredViewer
	 */
	public abstract StructuredViewer getRelatedViewer();

	/**
	 * Return current Folder
	 * 
	 * @return Folder
	 */
	protected Folder getFolder() {
		return currentFolder;
	}

	/**
	 * Sets current folder
	 * 
	 * @param folder
	 */
	protected void setFolder(Folder folder) {
		this.currentFolder = folder;
	}

	/**
	 * Create Object Pane
	 * 
	 * @param parent
	 *            Composite
	 * @param style
	 *            Style
	 * @param dsAdapter
	 *            dynamic space adapter
	 * @param folder
	 * @return AbstractObjectsPane
	 */
	public static AbstractObjectsPane create(Composite parent, int style, IDynamicSpaceAdapter dsAdapter, Folder folder) {

		// Both factories always return an ObjectsPane.
		return new ObjectsPane(parent, style, dsAdapter, folder);
	}

	/**
	 * Create Object Pane
	 * 
	 * @param parent
	 *            Composite
	 * @param style
	 *            Style
	 * @param dsAdapter
	 *            dynamic space adapter
	 * @param folder
	 * @param isDetailViewerShown
	 *            true if detail viewer must be shown
	 * @return AbstractObjectsPane
	 */
	public static AbstractObjectsPane create(Composite parent, int style, IDynamicSpaceAdapter dsAdapter, Folder folder, boolean isDetailViewerShown) {

		return new ObjectsPane(parent, style, dsAdapter, folder, isDetailViewerShown);
	}

	/**
	 * Shows and hide related viewer
	 * 
	 * @param isShow
	 *            true if must be shown
	 */
	public abstract void setRelatedPaneVisible(boolean isShow);

	/**
	 * Return true if related pane is visible or false vice versa
	 * 
	 * @return boolean
	 */
	public abstract boolean isRelatedPaneVisible();

	public abstract void update();

	protected abstract void close();
}
