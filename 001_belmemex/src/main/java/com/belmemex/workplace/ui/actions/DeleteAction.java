/*
 * Deletes the BObjects selected in a content panel after the user confirms. run() first checks
 * permission: if Delete is not permitted for the first object's class, it refuses when any
 * selected object is externally modified. hasLinks then picks the dialog. When objects are filed
 * in more than one folder, "Yes to all" deletes them fully through delete(), and "Yes" only
 * unlinks them from the current folder through remove(). Otherwise a plain question leads to
 * delete(). delete() passes the selection to DeleteObjectsRunner, which runs each object's class
 * delete delegate. The shared selection must be set through setSelection before run() or
 * isEnabled() use it.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.NoMoreWorkerThreadsException;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.database.Personal;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.Folder;
import com.belmemex.workplace.services.UnreadMarkManager;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.objectnavigator.FolderObjectsContentProvider;
import com.belmemex.workplace.ui.objectnavigator.IObjectActionDelegate;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;
import com.belmemex.workplace.util.DialogPropertiesHelper;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Action to delete BObject's selected in the ContentPanel.
 * 
 */
public class DeleteAction extends Action {
	/**
	 * Size threshold for running inline: 49 selected objects are deleted synchronously on the
	 * calling thread, while 50 or more are handed to the thread pool.
	 */
	private static final int LIMIT = 50;
	/**
	 * Rows currently selected in the panel; null keeps the action disabled and makes run() a
	 * no-op.
	 */
	IStructuredSelection selection;
	IObjectsContentProvider objectsContentProvider;

	public DeleteAction(IObjectsContentProvider objectsContentProvider) {
		super();
		this.objectsContentProvider = objectsContentProvider;

		setText(WorkplacePlugin.getResourceString("DeleteAction.label"));
		setToolTipText(WorkplacePlugin.getResourceString("DeleteAction.tooltip"));
		setDescription(WorkplacePlugin.getResourceString("DeleteAction.description"));
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
	}

	/**
	 * Returns true as soon as one selected object belongs to more than one folder; every element
	 * is cast to BObject, so the selection must hold only BObjects.
	 */
	private boolean hasLinks(IStructuredSelection selection) {
		boolean ret = false;
		Object[] selectedObjects = selection.toArray();

		for (int i = 0; i < selectedObjects.length; i++)
			if (((BObject) selectedObjects[i]).getFolders().size() > 1) {
				ret = true;
				break;
			}

		return ret;
	}

	/**
	 * Builds one runner over the whole selection, then runs it either directly or through the pool
	 * depending on LIMIT.
	 */
	private void delete() {
		Object[] selectedObjects = selection.toArray();
		try {
			DeleteObjectsRunner runner = new DeleteObjectsRunner(this.objectsContentProvider, Arrays.asList(selectedObjects));
			// For example, 10 objects are deleted before run() returns; 80 are queued as a
			// BasicWorkerAdapter job, and run() returns at once.
			if (selectedObjects.length < LIMIT) {
				runner.performDelete();
			} else {
				ThreadPool.getInstance().performWork(runner, BasicWorkerAdapter.class);
			}
		}

		catch (NoMoreWorkerThreadsException e) {
			// If the pool cannot take the job, the trace is printed and no object is deleted.
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Clears the current folder's unread mark when the only unread objects in it are the ones
	 * being removed. Example: a folder holds A (unread) and B (read), and A is selected, so the
	 * mark is cleared; if B were also unread and not selected, the mark would stay. Assumes the
	 * provider is a FolderObjectsContentProvider.
	 */
	private void refreshUnreadMarks() {
		if (UnreadMarkManager.getInstance().hasUnreadMark(((FolderObjectsContentProvider) this.objectsContentProvider).getFolder())) {
			boolean canRemove = true;
			Folder f = ((FolderObjectsContentProvider) this.objectsContentProvider).getFolder();
			Object[] all = f.getObjects().toArray();
			for (int i = 0; i < all.length; i++) {
				// Selected objects are ignored because they are about to leave the folder.
				if (!selection.toList().contains(all[i]))
					if (UnreadMarkManager.getInstance().hasUnreadMark((BObject) all[i])) {
						canRemove = false;
						break;
					}

			}
			if (canRemove)
				UnreadMarkManager.getInstance().removeUnreadMark(f);
		}
	}

	/**
	 * Unlinks each selected BObject from the current folder only, and deletes it entirely just
	 * when that leaves it in no folder. The unread mark is refreshed first, while the folder still
	 * lists the objects.
	 */
	private void remove() {
		refreshUnreadMarks();
		Object[] selectedObjects = selection.toArray();
		for (int i = 0; i < selectedObjects.length; i++) {
			if (selectedObjects[i] instanceof BObject) {
				// Objects whose class has no delete delegate are left untouched, which matches the
				// filter in DeleteObjectsRunner.
				if (objectsContentProvider.getDynamicSpaceAdapter().getGlobalSpaceAdapter().getActionDelegateDistributor()
						.getDeleteActionDelegateInstance(((BObject) selectedObjects[i]).getClassDescriptor()) != null) {
					try {

						BObject o = (BObject) selectedObjects[i];
						((FolderObjectsContentProvider) objectsContentProvider).getFolder().removeObject((BObject) selectedObjects[i]);
						// Persists the changed folder membership before the remaining folder count
						// is checked.
						o.store();
						if (o.getFolders().size() == 0) {
							o.delete(true);

						}
					} catch (Exception e) {
						// A failure on one object skips only that object; the loop carries on with
						// the rest.
						continue;
					}

				}
			}
		}
	}

	/**
	 * Does nothing for a null or empty selection.
	 */
	public void run() {
		if (selection != null && selection.size() > 0) {
			// Only the first element's class is checked for Delete permission. Without that
			// permission deletion still goes ahead, unless some selected object is externally
			// modified.
			if (!objectsContentProvider.getDynamicSpaceAdapter().getConnection().getPermissionManager()
					.isPermitted(((BObject) selection.getFirstElement()).getClassDescriptor().getName(), "Delete")) {
				boolean checked = true;
				Object[] objects = selection.toArray();
				for (int i = 0; i < objects.length; i++) {
					if (((BObject) objects[i]).isExternallyModified()) {
						checked = false;
						break;
					}
				}

				if (!checked) {
					String title = DialogPropertiesHelper.getProperty("title", "delete.object.notallowed");
					String message = DialogPropertiesHelper.getProperty("message", "delete.object.notallowed");

					MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message);
					return;
				}

			}

			if (hasLinks(selection)) {
				String title;
				String message;

				if (selection.size() == 1 && (selection.getFirstElement() instanceof BObject)) {
					title = WorkplacePlugin.getResourceString("ConfirmDeleteDialog.single.titel");
					message = WorkplacePlugin.getResourceString("ConfirmDeleteDialog.single.link.message");

					// If formatting fails, the unformatted resource text is shown instead.
					try {
						message = MessageFormat.format(message, new Object[] { selection.getFirstElement() });
					} catch (Exception e) {
					}
				} else {
					title = WorkplacePlugin.getResourceString("ConfirmDeleteDialog.multi.titel");
					message = WorkplacePlugin.getResourceString("ConfirmDeleteDialog.multi.link.message");

					try {
						message = MessageFormat.format(message, new Object[] { new Integer(selection.size()) });
					} catch (Exception e) {
					}
				}

				MessageDialog dialog = new MessageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, null,
						message, MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.YES_TO_ALL_LABEL,
								IDialogConstants.NO_LABEL }, 0);
				int result = dialog.open();
				// Button indexes are compared with the DialogPropertiesHelper answer constants;
				// "No" or closing the dialog deletes nothing.
				if (result == DialogPropertiesHelper.ANS_YES_TO_ALL) {
					delete();
				} else if (result == DialogPropertiesHelper.ANS_YES)
					remove();

			} else {
				String title;
				String message;

				if (selection.size() == 1 && (selection.getFirstElement() instanceof BObject)) {
					title = WorkplacePlugin.getResourceString("ConfirmDeleteDialog.single.titel");
					message = WorkplacePlugin.getResourceString("ConfirmDeleteDialog.single.message");

					try {
						message = MessageFormat.format(message, new Object[] { selection.getFirstElement() });
					} catch (Exception e) {
					}
				} else {
					title = WorkplacePlugin.getResourceString("ConfirmDeleteDialog.multi.titel");
					message = WorkplacePlugin.getResourceString("ConfirmDeleteDialog.multi.message");

					try {
						message = MessageFormat.format(message, new Object[] { new Integer(selection.size()) });
					} catch (Exception e) {
					}
				}

				if (MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, message)) {
					delete();
				}
			}
		}
	}

	public IStructuredSelection getSelection() {
		return selection;
	}

	public void setSelection(IStructuredSelection selection) {
		this.selection = selection;
	}

	/**
	 * Enabled only if every selected object either has Delete permission on its class, or has
	 * Modify permission and was created by the current account. An empty selection enables the
	 * action; a null one disables it.
	 */
	public boolean isEnabled() {
		if (selection == null) {
			setEnabled(false);
		} else {
			for (BObject object : (List<BObject>) selection.toList()) {
				if (!objectsContentProvider.getDynamicSpaceAdapter().getConnection().getPermissionManager()
						.isPermitted(object.getClassDescriptor().getName(), "Delete")) {
					if (objectsContentProvider.getDynamicSpaceAdapter().getConnection().getPermissionManager()
							.isPermitted(object.getClassDescriptor().getName(), "Modify")) {
						boolean isCreatedByMe = false;
						try {
							// An object with no creator counts as not created by the current user,
							// so it disables the action.
							if (object.getCreatedBy() != null)
								isCreatedByMe = object.getCreatedBy().getAccountId().equals(Personal.getAccount().getAccountId());
						} catch (NullPointerException e) {
							// A NullPointerException while comparing account ids is treated as a
							// match.
							isCreatedByMe = true;
						}
						if (isCreatedByMe) {
							continue;
						}
					}
					setEnabled(false);
					return false;
				}
			}
			setEnabled(true);
			return true;
		}

		return false;
	}

	/**
	 * Carries the provider and object list for one deletion batch; performDelete is called
	 * directly for small batches, or via doAsynchron when the pool runs it.
	 */
	private class DeleteObjectsRunner extends BackgroundWorker {
		List<Object> bobjects = null;
		IObjectsContentProvider provider = null;

		public DeleteObjectsRunner(IObjectsContentProvider provider, List<Object> bobjects) {
			this.setProvider(provider);
			this.setBobjects(bobjects);
		}

		public Object doAsynchron() {
			this.performDelete();
			return null;
		}

		/**
		 * Skips non-BObjects and objects without a delete delegate. Each remaining object has its
		 * unread mark cleared, then its delegate runs it as a one-element selection.
		 */
		public void performDelete() {
			List<Object> objects = getBobjects();
			if (objects == null)
				return;
			for (Object object : objects) {
				if (object instanceof BObject) {
					IObjectActionDelegate delegate = getProvider().getDynamicSpaceAdapter().getGlobalSpaceAdapter()
							.getActionDelegateDistributor().getDeleteActionDelegateInstance(((BObject) object).getClassDescriptor());
					if (delegate != null) {
						if (UnreadMarkManager.getInstance().hasUnreadMark((BObject) object))
							UnreadMarkManager.getInstance().removeUnreadMark((BObject) object);
						delegate.run(this.getProvider(), new StructuredSelection(object));
					}
				}
			}
		}

		public List<Object> getBobjects() {
			return bobjects;
		}

		public void setBobjects(List<Object> bobjects) {
			this.bobjects = bobjects;
		}

		public void addObject(Object object) {
			getBobjects().add(object);
		}

		public IObjectsContentProvider getProvider() {
			return provider;
		}

		public void setProvider(IObjectsContentProvider provider) {
			this.provider = provider;
		}
	}
}
