package com.belmemex.workplace.ui;

import com.belmemex.workplace.services.DSLifecycleEvent;
import com.belmemex.workplace.services.GSLifecycleEvent;
import com.belmemex.workplace.services.IDSLifecycleListener;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IGSLifecycleListener;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Content and label provider of the spaces trees. The input is the {@link SpacesService}. When
 * global spaces are shown (preference "ui.globalspace.show"), the roots are the global spaces
 * and their children the dynamic spaces; otherwise the roots are all dynamic spaces. Spaces are
 * sorted by name. The tree is refreshed whenever a space is created, updated, closed or deleted.
 */
public class MySpacesContentProvider extends LabelProvider implements ITreeContentProvider {

	/**
	 * Whether global spaces are shown; shared by all providers and read again by
	 * {@link #readUserProperties()} when the preference changes.
	 */
	private static boolean showGlobalSpaces = readShowGlobalSpaces();

	private static final Comparator<Object> BY_NAME = new Comparator<Object>() {
		public int compare(Object o1, Object o2) {
			return String.CASE_INSENSITIVE_ORDER.compare(getName(o1), getName(o2));
		}
	};

	private Viewer viewer;

	private IGSLifecycleListener gsLifecycleListener = new IGSLifecycleListener() {
		public void processCreate(GSLifecycleEvent event) {
			refresh();
		}

		public void processUpdate(GSLifecycleEvent event) {
			refresh();
		}

		public void processDelete(GSLifecycleEvent event) {
			refresh();
		}
	};

	private IDSLifecycleListener dsLifecycleListener = new IDSLifecycleListener() {
		public void processCreate(DSLifecycleEvent event) {
			refresh();
		}

		public void processUpdate(DSLifecycleEvent event) {
			refresh();
		}

		public void processClose(DSLifecycleEvent event) {
			refresh();
		}

		public void processDelete(DSLifecycleEvent event) {
			refresh();
		}
	};

	public MySpacesContentProvider() {
		super();
	}

	/**
	 * Reads again whether global spaces are shown.
	 */
	public static void readUserProperties() {
		showGlobalSpaces = readShowGlobalSpaces();
	}

	private static boolean readShowGlobalSpaces() {
		return WorkplacePlugin.getDefault().getPreferenceStore().getBoolean(IPreferenceConstants.SHOW_GLOBAL_SPACES);
	}

	public Object[] getElements(Object inputElement) {
		if (!(inputElement instanceof SpacesService)) {
			return new Object[0];
		}
		SpacesService spacesService = (SpacesService) inputElement;
		if (showGlobalSpaces) {
			return sorted(spacesService.getGlobalSpaces());
		}
		return sorted(spacesService.getAllDynamicSpaces());
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof IGlobalSpaceAdapter) {
			return sorted(((IGlobalSpaceAdapter) parentElement).getDynamicSpaces());
		}
		return new Object[0];
	}

	public Object getParent(Object element) {
		if (showGlobalSpaces && element instanceof IDynamicSpaceAdapter) {
			return ((IDynamicSpaceAdapter) element).getGlobalSpaceAdapter();
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		this.viewer = viewer;
		if (oldInput instanceof SpacesService) {
			((SpacesService) oldInput).removeGSLifecycleListener(gsLifecycleListener);
			((SpacesService) oldInput).removeDSLifecycleListener(dsLifecycleListener);
		}
		if (newInput instanceof SpacesService) {
			((SpacesService) newInput).addGSLifecycleListener(gsLifecycleListener);
			((SpacesService) newInput).addDSLifecycleListener(dsLifecycleListener);
		}
	}

	@Override
	public String getText(Object element) {
		return getName(element);
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof IGlobalSpaceAdapter) {
			return WorkplacePlugin.getDefault().getImageRegistry().get(WorkplacePlugin.IMG_NAVIGATOR_DYNSPACES);
		}
		if (element instanceof IDynamicSpaceAdapter) {
			return WorkplacePlugin.getDefault().getImageRegistry().get(WorkplacePlugin.IMG_ICEBERG_DYNSPACE);
		}
		return null;
	}

	/**
	 * Called for both roles of this provider; the listeners are removed on the first call.
	 */
	@Override
	public void dispose() {
		SpacesService.getInstance().removeGSLifecycleListener(gsLifecycleListener);
		SpacesService.getInstance().removeDSLifecycleListener(dsLifecycleListener);
		viewer = null;
		super.dispose();
	}

	/**
	 * Spaces change on other threads; the tree is refreshed on the UI thread.
	 */
	private void refresh() {
		final Viewer currentViewer = viewer;
		if (currentViewer == null || currentViewer.getControl() == null || currentViewer.getControl().isDisposed()) {
			return;
		}
		Display display = currentViewer.getControl().getDisplay();
		display.asyncExec(new Runnable() {
			public void run() {
				if (!currentViewer.getControl().isDisposed()) {
					currentViewer.refresh();
				}
			}
		});
	}

	private static Object[] sorted(Collection spaces) {
		if (spaces == null) {
			return new Object[0];
		}
		List<Object> list = new ArrayList<Object>(spaces);
		Collections.sort(list, BY_NAME);
		return list.toArray();
	}

	private static String getName(Object element) {
		String name = null;
		if (element instanceof IGlobalSpaceAdapter) {
			name = ((IGlobalSpaceAdapter) element).getGlobalSpaceInfo().getName();
		} else if (element instanceof IDynamicSpaceAdapter) {
			name = ((IDynamicSpaceAdapter) element).getName();
		}
		return name != null ? name : "";
	}
}
