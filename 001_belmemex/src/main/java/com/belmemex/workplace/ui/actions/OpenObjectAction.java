/*
 * Opens an object inside the object navigator editor of a dynamic space. The space's adapter is
 * looked up by id, the workplace perspective is shown, and an existing navigator for that adapter
 * is reused or a new one is opened. Then the navigator is pointed at a folder. For a BObject with
 * a folder, that folder is shown and the object selected. For a Folder, the folder itself is
 * shown, or the space root if the folder is hidden. Any exception goes to
 * WorkplacePlugin.handleException.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.ui.WorkplacePerspectiveFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.objectnavigator.ObjectNavigator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class OpenObjectAction extends Action {

	private DynamicSpace dynamicSpace;
	
	private Folder folder;

	private AObject aobject;

	public OpenObjectAction(DynamicSpace aDynamicSpace, Folder aFolder,
			AObject aObject) {
		super();

		dynamicSpace = aDynamicSpace;
		folder = aFolder;
		aobject = aObject;
	}

	@Override
	public void run() {

		// Without both an object and a space there is nothing to open, so run does nothing.
		if ((aobject != null) && (dynamicSpace != null)) {
			try {
				IDynamicSpaceAdapter dynamicSpaceAdapter = SpacesService
						.getInstance().getDynamicSpaceAdapterById(
								dynamicSpace.getId().toString());

				// If no adapter is registered under the space's id, no perspective or editor is
				// opened.
				if (dynamicSpaceAdapter != null) {
					IWorkbenchWindow window = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow();

					PlatformUI
							.getWorkbench()
							.showPerspective(WorkplacePerspectiveFactory.ID,
									window);

					// findEditor matches an open editor by its input, here the space adapter, so a
					// navigator already open for this space is found.
					ObjectNavigator navigator = (ObjectNavigator) window
							.getActivePage().findEditor(dynamicSpaceAdapter);

					// An existing but inactive navigator also goes through openEditor, which
					// brings the editor for that input to the front.
					if (navigator == null
							|| !navigator.equals(window.getActivePage()
									.getActiveEditor())) {
						navigator = (ObjectNavigator) window.getActivePage()
								.openEditor(
										dynamicSpaceAdapter,
										"iceberg_workplace_ui_ObjectNavigator"); //$NON-NLS-1$

					}

					if ((aobject instanceof BObject) && (folder != null)) {
						navigator.getMainPane().setFolder(folder);

						navigator.getMainPane().getObjectsPane().setFocus();
						
						final ObjectNavigator objNavigator = navigator;
						
						// asyncExec defers the selection to a later turn of the UI event loop,
						// after setFolder and setFocus have returned on this turn.
						PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
							public void run() {
								objNavigator.getMainPane().getObjectsPane().getMasterViewer().setSelection(
										new StructuredSelection(aobject), true);
							}
						});

					} else if (aobject instanceof Folder) {
						Folder root = (Folder) aobject;

						// A hidden folder is not shown; the navigator falls back to the root
						// folder of its own space adapter.
						if (!root.isVisible())
							root = navigator.getMainPane()
									.getDynamicSpaceAdapter().getRootFolder();

						navigator.getMainPane().setFolder(root);
					}
				}

			} catch (Exception e) {
				WorkplacePlugin.handleException("Exception has occured", e);
			}

		}
	}
}
