package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.workplace.services.DSLifecycleEvent;
import com.belmemex.workplace.services.IDSLifecycleListener;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.ui.actions.NewAction;
import com.belmemex.workplace.ui.bar.StatusBar;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * The editor of a workspace (dynamic space): the folder tree on the left, the objects of the
 * selected folder and their related objects on the right (see {@link MainPane} and
 * {@link ObjectsPane}). Its input is the {@link IDynamicSpaceAdapter} of the space.
 * <p>
 * The editor keeps the pane (folder tree, objects table or related objects table) that was
 * activated last and tells its part changed listeners, such as the action bar contributor that
 * binds the global actions to the selected pane, when a pane is activated or its selection
 * changes. It closes itself when its space is closed or deleted.
 */
public class ObjectNavigator extends EditorPart {

	private IDynamicSpaceAdapter dynamicSpaceAdapter;

	private AbstractMainPane mainPane;

	/** The pane activated last, or null before any pane was activated. */
	private IPane selectedPane;

	private List<IPaneChangedListener> partChangedListeners = new ArrayList<IPaneChangedListener>();

	private Image titleImage;

	/**
	 * Passes the activation and selection events of the panes on to the part changed listeners.
	 */
	private IPaneChangedListener paneListener = new IPaneChangedListener() {
		public void partActivated(IPane pane) {
			selectedPane = pane;
			IPaneChangedListener[] listeners = getPartChangedListeners();
			for (int i = 0; i < listeners.length; i++) {
				listeners[i].partActivated(pane);
			}
		}

		public void selectionChanged(IPane pane, SelectionChangedEvent event) {
			selectedPane = pane;
			IPaneChangedListener[] listeners = getPartChangedListeners();
			for (int i = 0; i < listeners.length; i++) {
				listeners[i].selectionChanged(pane, event);
			}
		}
	};

	private IDSLifecycleListener dsLifecycleListener = new IDSLifecycleListener() {
		public void processCreate(DSLifecycleEvent event) {
		}

		public void processUpdate(DSLifecycleEvent event) {
			if (isMySpace(event)) {
				runInUI(new Runnable() {
					public void run() {
						updatePartName();
					}
				});
			}
		}

		public void processClose(DSLifecycleEvent event) {
			closeFor(event);
		}

		public void processDelete(DSLifecycleEvent event) {
			closeFor(event);
		}
	};

	public ObjectNavigator() {
		super();
	}

	/**
	 * The input must be a dynamic space adapter.
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		IDynamicSpaceAdapter adapter = null;
		if (input instanceof IDynamicSpaceAdapter) {
			adapter = (IDynamicSpaceAdapter) input;
		} else if (input != null) {
			adapter = input.getAdapter(IDynamicSpaceAdapter.class);
		}
		if (adapter == null || adapter.getConnection() == null) {
			throw new PartInitException("The object navigator needs an open workspace as input"); //$NON-NLS-1$
		}
		setSite(site);
		setInput(input);
		dynamicSpaceAdapter = adapter;
		updatePartName();
		ImageDescriptor imageDescriptor = input.getImageDescriptor();
		if (imageDescriptor != null) {
			titleImage = imageDescriptor.createImage(false);
			if (titleImage != null) {
				setTitleImage(titleImage);
			}
		}
		SpacesService.getInstance().addDSLifecycleListener(dsLifecycleListener);
	}

	public void createPartControl(Composite parent) {
		mainPane = AbstractMainPane.create(parent, SWT.NONE, dynamicSpaceAdapter);
		mainPane.addPaneChangedListener(paneListener);
		// the status line's traffic item counts the transfers from the first space shown, here as
		// in My Spaces
		StatusBar.getInstance().initTrafficItem(dynamicSpaceAdapter);
	}

	public void setFocus() {
		if (mainPane != null && !mainPane.isDisposed()) {
			mainPane.setFocus();
		}
	}

	public void dispose() {
		SpacesService.getInstance().removeDSLifecycleListener(dsLifecycleListener);
		if (mainPane != null) {
			mainPane.removePaneChangedListener(paneListener);
		}
		partChangedListeners.clear();
		if (titleImage != null && !titleImage.isDisposed()) {
			titleImage.dispose();
		}
		super.dispose();
	}

	/**
	 * The editor holds no unsaved state: objects are stored when they are changed.
	 */
	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public void doSave(IProgressMonitor monitor) {
	}

	public void doSaveAs() {
	}

	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		if (IDynamicSpaceAdapter.class.equals(adapter)) {
			return dynamicSpaceAdapter;
		}
		return super.getAdapter(adapter);
	}

	/**
	 * @return the pane with the folder tree and the objects pane of the selected folder
	 */
	public AbstractMainPane getMainPane() {
		return mainPane;
	}

	/**
	 * @return the pane activated last, or null
	 */
	IPane getSelectedPane() {
		return selectedPane;
	}

	/**
	 * The actions to add objects and folders to the shown folder: a "new" action for each class
	 * the folder can hold, then (after a separator, given as a null entry) the action to add a
	 * folder.
	 * 
	 * @return the actions; null entries stand for separators
	 */
	public IAction[] getAddActions() {
		List<IAction> actions = new ArrayList<IAction>();
		if (mainPane == null) {
			return new IAction[0];
		}
		IObjectsContentProvider provider = null;
		if (mainPane.getObjectsPane() != null && !mainPane.getObjectsPane().isDisposed()) {
			provider = mainPane.getObjectsPane().getMasterContentProvider();
		}
		if (provider != null && provider.getClassDescriptor() != null) {
			IRepositoryDescriptor repository = dynamicSpaceAdapter.getConnection().getRepositoryDescriptor();
			IClassDescriptor aObjectClassDescriptor = repository.getClassDescriptor(AObject.class);
			IClassDescriptor bObjectClassDescriptor = repository.getClassDescriptor(BObject.class);
			// A folder of all business objects offers every business class; a folder of one
			// class offers that class.
			if (provider.getClassDescriptor().equals(bObjectClassDescriptor)) {
				IClassDescriptor[] classDescriptors = repository.getDeepDerivedClasses(bObjectClassDescriptor);
				for (int i = 0; i < classDescriptors.length; i++) {
					actions.add(new NewAction(provider, classDescriptors[i]));
				}
			} else if (!provider.getClassDescriptor().equals(aObjectClassDescriptor)) {
				actions.add(new NewAction(provider, provider.getClassDescriptor()));
			}
		}
		IAction addFolderAction = mainPane.getFolderAction(AbstractMainPane.ADD_FOLDER_ACTION);
		if (addFolderAction != null) {
			if (!actions.isEmpty()) {
				actions.add(null);
			}
			actions.add(addFolderAction);
		}
		return actions.toArray(new IAction[actions.size()]);
	}

	public void addPartChangedListener(IPaneChangedListener listener) {
		if (listener != null && !partChangedListeners.contains(listener)) {
			partChangedListeners.add(listener);
		}
	}

	public void removePartChangedListener(IPaneChangedListener listener) {
		partChangedListeners.remove(listener);
	}

	private IPaneChangedListener[] getPartChangedListeners() {
		return partChangedListeners.toArray(new IPaneChangedListener[partChangedListeners.size()]);
	}

	private void updatePartName() {
		String name = dynamicSpaceAdapter.getName();
		setPartName(name != null ? name : ""); //$NON-NLS-1$
		setTitleToolTip(dynamicSpaceAdapter.getToolTipText());
	}

	private boolean isMySpace(DSLifecycleEvent event) {
		return event != null && event.getDSAdapter() != null && event.getDSAdapter().equals(dynamicSpaceAdapter);
	}

	private void closeFor(DSLifecycleEvent event) {
		if (!isMySpace(event)) {
			return;
		}
		runInUI(new Runnable() {
			public void run() {
				if (getSite() != null && getSite().getPage() != null) {
					getSite().getPage().closeEditor(ObjectNavigator.this, false);
				}
			}
		});
	}

	private void runInUI(Runnable runnable) {
		Display display = (mainPane != null && !mainPane.isDisposed()) ? mainPane.getDisplay() : Display.getDefault();
		display.asyncExec(runnable);
	}
}
