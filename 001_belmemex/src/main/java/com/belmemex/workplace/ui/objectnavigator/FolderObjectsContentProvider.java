package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.forms.swt.util.OverlayIcon;
import com.belmemex.forms.swt.util.SimpleImageDescriptor;
import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IObject;
import com.belmemex.objectmanager.ObjectAfterChangeEvent;
import com.belmemex.objectmanager.ObjectBeforeChangeEvent;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IUnreadMarkChangeListener;
import com.belmemex.workplace.services.UnreadMarkEvent;
import com.belmemex.workplace.services.UnreadMarkManager;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.clipboard.ObjectBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * Content and label provider of the objects table of a folder (the master grid of the object
 * navigator).
 * <p>
 * The viewer input is the folder; the rows are its business objects, sorted by the sort field
 * and order of the table layout. The provider keeps the selection of the viewer and passes
 * selection changes on to its own listeners (the forms showing the selected object). It follows
 * the changes of objects in the dynamic space and the unread marks of its objects, and refreshes
 * the viewer when they touch the shown folder. Unread objects get the unread marker on their
 * icon; cut objects are shown grey.
 */
public class FolderObjectsContentProvider extends BaseObjectsContentProvider implements ISortListener {

	private static final Log log = LogService.getLog(FolderObjectsContentProvider.class);

	/** The folder whose objects are shown; null until an input is set. */
	private Folder folder;

	/** The viewer this provider serves; null until an input is set. */
	private StructuredViewer viewer;

	/** The rows returned by the last getElements, in their shown order. */
	private List elements = new ArrayList();

	private List selectedElements = new ArrayList();

	private ListenerList selectionListeners = new ListenerList();

	/** Whether this provider is registered as change listener of the space's connection. */
	private boolean listeningToChanges = false;

	/**
	 * Row icons with the unread marker, keyed by the icon they were made from; dispose() frees
	 * them.
	 */
	private Map imagesMap = new HashMap();

	private IUnreadMarkChangeListener unreadMarkChangeListener = new IUnreadMarkChangeListener() {

		public void objectStatusChanged(UnreadMarkEvent event) {
			// Only marks of objects shown in the table matter.
			if (event.getObject() != null && containsElement(event.getObject())) {
				refreshViewer();
			}
		}

		public void reload() {
			refreshViewer();
		}
	};

	/**
	 * @param dsAdapter the dynamic space whose folders are shown
	 */
	public FolderObjectsContentProvider(IDynamicSpaceAdapter dsAdapter) {
		super(dsAdapter);
	}

	/**
	 * @return the folder whose objects are shown, or null
	 */
	public Folder getFolder() {
		return folder;
	}

	/**
	 * Registers the unread mark listener for the class of the shown folder (all business
	 * objects while no folder is set) in this provider's dynamic space.
	 */
	public void reloadUnreadMarkListener() {
		if (dsAdapter != null && dsAdapter.getDynamicSpace() != null) {
			UnreadMarkManager.getInstance().addUnreadMarkChangeListener(getClassDescriptor(),
					dsAdapter.getDynamicSpace(), unreadMarkChangeListener);
		}
	}

	// ------------------------------------------------------------ IStructuredContentProvider

	/**
	 * Returns the business objects of the folder given as input; for any other input, including
	 * null, those of the current folder.
	 */
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Folder) {
			folder = (Folder) inputElement;
		}
		List rows = new ArrayList();
		if (folder != null) {
			Collection objects = folder.getObjects();
			if (objects != null) {
				for (Object object : objects) {
					if (object instanceof BObject) {
						rows.add(object);
					}
				}
			}
			Collections.sort(rows, new FolderObjectComparator(getSortField(), getSortOrder()));
		}
		// The object layout caches values per row; they are read again for the new rows.
		if (layout != null && layout.getObjectLayout() != null) {
			layout.getObjectLayout().clear();
		}
		elements = rows;
		return rows.toArray();
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (viewer instanceof StructuredViewer) {
			this.viewer = (StructuredViewer) viewer;
		}
		if (newInput instanceof Folder) {
			if (!newInput.equals(folder)) {
				selectedElements = new ArrayList();
			}
			folder = (Folder) newInput;
			reloadUnreadMarkListener();
		}
		if (!listeningToChanges && dsAdapter != null && dsAdapter.getConnection() != null) {
			IClassDescriptor rootClass = dsAdapter.getConnection().getRepositoryDescriptor().getClassDescriptor(BObject.class);
			dsAdapter.getConnection().addObjectChangeListener(rootClass, this);
			listeningToChanges = true;
		}
	}

	@Override
	public void dispose() {
		if (listeningToChanges && dsAdapter != null && dsAdapter.getConnection() != null) {
			dsAdapter.getConnection().removeObjectChangeListener(this);
			listeningToChanges = false;
		}
		Object[] images = imagesMap.values().toArray();
		for (int i = 0; i < images.length; i++) {
			if (images[i] instanceof Image && !((Image) images[i]).isDisposed()) {
				((Image) images[i]).dispose();
			}
		}
		imagesMap.clear();
		if (layout != null) {
			layout.dispose();
		}
		super.dispose();
	}

	// ------------------------------------------------------------ labels

	public String getColumnText(Object element, int columnIndex) {
		if (layout == null) {
			return "";
		}
		return layout.getStringValue(element, columnIndex);
	}

	/**
	 * The row icon, with the unread marker for objects that carry an unread mark.
	 */
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if (layout == null) {
			return null;
		}
		Image image = super.getColumnImage(element, columnIndex);
		if (image != null && element instanceof IObject && UnreadMarkManager.getInstance().hasUnreadMark((IObject) element)) {
			Image marked = (Image) imagesMap.get(image);
			if (marked == null || marked.isDisposed()) {
				ImageDescriptor markDescriptor = WorkplacePlugin.getDefault().getImageRegistry().getDescriptor("marker.gif");
				ImageDescriptor[][] overlays = new ImageDescriptor[3][1];
				overlays[0][0] = markDescriptor;
				marked = new OverlayIcon(new SimpleImageDescriptor(image.getImageData()), overlays, new Point(16, 16)).createImage();
				imagesMap.put(image, marked);
			}
			image = marked;
		}
		return image;
	}

	public Color getForeground(Object element, int columnIndex) {
		// Cut objects are drawn in the system grey until they are pasted.
		if (element instanceof AObject && ObjectBuffer.isObjectCut((AObject) element)) {
			return Display.getCurrent() != null ? Display.getCurrent().getSystemColor(SWT.COLOR_GRAY) : null;
		}
		return null;
	}

	public Color getBackground(Object element, int columnIndex) {
		return null;
	}

	// ------------------------------------------------------------ IObjectsContentProvider

	/**
	 * @return the class of the folder's objects, or BObject while no folder is set
	 */
	public IClassDescriptor getClassDescriptor() {
		if (folder != null && folder.getContainedClass() != null) {
			return folder.getContainedClass();
		}
		return dsAdapter.getConnection().getRepositoryDescriptor().getClassDescriptor(BObject.class);
	}

	/**
	 * @return the shown rows in their order; read from the folder if none were shown yet
	 */
	public List getElements() {
		if (elements.isEmpty() && folder != null) {
			getElements(folder);
		}
		return elements;
	}

	public List getSelectedElements() {
		return selectedElements;
	}

	/**
	 * Selects the elements in the viewer, which reports the new selection back through
	 * {@link #selectionChanged(SelectionChangedEvent)}; without a viewer they are only kept.
	 */
	public void setSelectedElements(List selectedElements) {
		List newSelection = selectedElements != null ? new ArrayList(selectedElements) : new ArrayList();
		if (viewer != null && viewer.getControl() != null && !viewer.getControl().isDisposed()) {
			viewer.setSelection(new StructuredSelection(newSelection), true);
		} else {
			this.selectedElements = newSelection;
		}
	}

	public void addSelectionListener(ISelectionChangedListener listener) {
		selectionListeners.add(listener);
	}

	public void removeSelectionListener(ISelectionChangedListener listener) {
		selectionListeners.remove(listener);
	}

	/**
	 * Reads the folder's objects again and refreshes the viewer.
	 */
	public void reload() {
		elements = new ArrayList();
		refreshViewer();
	}

	/**
	 * Called by the objects pane when the selection of the viewer changed: keeps the selected
	 * elements and tells the selection listeners.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		ISelection selection = event.getSelection();
		List newSelection = new ArrayList();
		if (selection instanceof IStructuredSelection) {
			newSelection.addAll(((IStructuredSelection) selection).toList());
		}
		selectedElements = newSelection;
		Object[] listeners = selectionListeners.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			((ISelectionChangedListener) listeners[i]).selectionChanged(event);
		}
	}

	// ------------------------------------------------------------ IContentModifier

	public BObject newObject(IClassDescriptor classDescriptor) {
		return (BObject) dsAdapter.getConnection().newObjectInstance(classDescriptor);
	}

	/**
	 * Puts the object into the shown folder; the caller stores it.
	 */
	public void linkObject(BObject object) {
		if (folder != null && object != null) {
			folder.addObject(object);
		}
	}

	/**
	 * Takes the object out of the shown folder; the caller stores it.
	 */
	public void removeObject(BObject object) {
		if (folder != null && object != null) {
			folder.removeObject(object);
		}
	}

	public void deleteObject(BObject object) {
		if (object != null) {
			dsAdapter.getConnection().delete(object);
		}
	}

	// ------------------------------------------------------------ ISortListener

	/**
	 * The table layout already holds the new sort field and order; the rows are sorted again.
	 */
	public void sort(String id, int direction) {
		refreshViewer();
	}

	// ------------------------------------------------------------ IObjectChangeListener

	public void processBeforeChanging(ObjectBeforeChangeEvent event) {
	}

	/**
	 * Refreshes the table when an object of the shown folder is inserted, updated or deleted,
	 * or an object leaves the folder.
	 */
	public void processAfterChanged(ObjectAfterChangeEvent event) {
		IObject object = event.getObject();
		if (folder == null || !(object instanceof BObject)) {
			return;
		}
		boolean inFolder = false;
		try {
			Collection folders = ((BObject) object).getFolders();
			inFolder = folders != null && folders.contains(folder);
		} catch (Exception e) {
			// a deleted object may not tell its folders any more
			log.debug("processAfterChanged(): folders of a changed object not readable", e);
		}
		if (inFolder || containsElement(object)) {
			reload();
		}
	}

	// ------------------------------------------------------------ helpers

	private boolean containsElement(Object object) {
		List current = elements;
		return current != null && current.contains(object);
	}

	private String getSortField() {
		String field = null;
		if (layout != null && layout.tableLayout != null) {
			field = layout.tableLayout.getSortField();
		}
		// Without a stored sort field the rows are sorted by their text.
		return (field == null || field.length() == 0) ? IObjectLayout.FIELD_TAG : field;
	}

	private int getSortOrder() {
		if (layout != null && layout.tableLayout != null && layout.tableLayout.getSortOrder() == ObjectComparator.SORT_DIRECTION_DESC) {
			return ObjectComparator.SORT_DIRECTION_DESC;
		}
		return ObjectComparator.SORT_DIRECTION_ASC;
	}

	/**
	 * Changes arrive on other threads; the viewer is refreshed on the UI thread.
	 */
	private void refreshViewer() {
		final StructuredViewer currentViewer = viewer;
		if (currentViewer == null || currentViewer.getControl() == null || currentViewer.getControl().isDisposed()) {
			return;
		}
		currentViewer.getControl().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (!currentViewer.getControl().isDisposed()) {
					currentViewer.refresh();
				}
			}
		});
	}

	/**
	 * Sorts the rows by a property; "_tag" sorts by the object's text and "_resource" by its
	 * class.
	 */
	private static class FolderObjectComparator extends ObjectComparator {

		FolderObjectComparator(String field, int direction) {
			super(field, direction);
		}

		public int compare(Object item1, Object item2) {
			if (!(item1 instanceof IObject) || !(item2 instanceof IObject)) {
				return 0;
			}
			String oneValue;
			String twoValue;
			if (IObjectLayout.FIELD_TAG.equals(field)) {
				oneValue = item1.toString();
				twoValue = item2.toString();
			} else if (IObjectLayout.FIELD_RESOURCE.equals(field)) {
				oneValue = ((IObject) item1).getClassDescriptor().getFullName();
				twoValue = ((IObject) item2).getClassDescriptor().getFullName();
			} else {
				return super.compare(item1, item2);
			}
			int result = nullCompare(oneValue, twoValue);
			if (result == -2) {
				result = simpleCompare(oneValue.toLowerCase(), twoValue.toLowerCase());
			}
			return (direction == SORT_DIRECTION_DESC) ? -result : result;
		}
	}
}
