package com.belmemex.workplace.ui;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.UnreadMarkManager;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

/**
 * Marks the selected elements as read: removes the unread marks of the selected objects, of
 * the selected folders with their objects and sub folders, of every object and folder of the
 * selected dynamic spaces, and of all dynamic spaces of the selected global spaces.
 */
public class MarkReadAction extends Action {

	/**
	 * The elements to mark; null or empty marks nothing.
	 */
	private IStructuredSelection selection;

	public MarkReadAction() {
		this(null);
	}

	public MarkReadAction(IStructuredSelection selection) {
		super(WorkplacePlugin.getResourceString("MarkReadAction.name"));
		this.selection = selection;
	}

	/**
	 * Lets one action instance be reused for other elements.
	 */
	public void setSelection(IStructuredSelection selection) {
		this.selection = selection;
	}

	@Override
	public void run() {
		final IStructuredSelection currentSelection = selection;
		if (currentSelection == null || currentSelection.isEmpty()) {
			return;
		}
		// Whole spaces can hold many objects, so the busy cursor shows while they are marked.
		BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
			public void run() {
				for (Iterator iter = currentSelection.iterator(); iter.hasNext();) {
					markElement(iter.next());
				}
			}
		});
	}

	/**
	 * Marks one selected element with everything it contains.
	 */
	private void markElement(Object element) {
		if (element instanceof IGlobalSpaceAdapter) {
			for (Object dsAdapter : ((IGlobalSpaceAdapter) element).getDynamicSpaces()) {
				DynamicSpace dynamicSpace = ((IDynamicSpaceAdapter) dsAdapter).getDynamicSpace();
				// Spaces that are not open have no connection to read their objects from.
				if (dynamicSpace != null) {
					markDynamicSpace(dynamicSpace);
				}
			}
		} else if (element instanceof DynamicSpace) {
			markDynamicSpace((DynamicSpace) element);
		} else if (element instanceof Folder) {
			markFolder((Folder) element);
		} else if (element instanceof IObject) {
			markObject((IObject) element);
		}
	}

	/**
	 * Marks all objects of the space and its folders, from the root folder down.
	 */
	private void markDynamicSpace(DynamicSpace dynamicSpace) {
		markObjects(dynamicSpace.getDynamicSpaceObjects());
		IDynamicSpaceAdapter dsAdapter = SpacesService.getInstance().getDynamicSpaceAdapterById(dynamicSpace.getId());
		if (dsAdapter != null && dsAdapter.getRootFolder() != null) {
			markFolder(dsAdapter.getRootFolder());
		}
	}

	/**
	 * Marks the folder, its objects and all its sub folders.
	 */
	private void markFolder(Folder folder) {
		markObject(folder);
		markObjects(folder.getObjects());
		Collection children = folder.getChildren(true);
		if (children != null) {
			for (Object child : children) {
				markFolder((Folder) child);
			}
		}
	}

	private void markObjects(Collection objects) {
		if (objects != null) {
			for (Object object : objects) {
				if (object instanceof IObject) {
					markObject((IObject) object);
				}
			}
		}
	}

	/**
	 * Marks one object as read.
	 * @param object the object
	 */
	protected void markObject(IObject object) {
		if (UnreadMarkManager.getInstance().hasUnreadMark(object)) {
			UnreadMarkManager.getInstance().removeUnreadMark(object);
		}
	}
}
