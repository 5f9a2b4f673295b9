/*
 * Hands the first selected object to OpenWithDocumentDelegate, along with the content provider, as
 * a one-element selection. isEnabled decides whether the action may run. The first selected
 * element must be a BObject whose class the user may view and whose full class name equals
 * DOCUMENT_CLASS. isEnabled also stores that answer through setEnabled.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.models.base.BObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.documents.OpenWithDocumentDelegate;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class OpenWithAction  extends Action {

	/**
	 * Compared against getFullName in isEnabled. Only objects of exactly this class enable the
	 * action; classes with any other full name, subclasses included, do not.
	 */
	public static final String DOCUMENT_CLASS = "com.belmemex.models.standard.Document"; //$NON-NLS-1$

	IStructuredSelection selection;

	IObjectsContentProvider objectsContentProvider;

	public OpenWithAction(IObjectsContentProvider aObjectsContentProvider) {
		super();

		objectsContentProvider = aObjectsContentProvider;

		setText(WorkplacePlugin.getResourceString("OpenWithAction.label")); //$NON-NLS-1$
		setToolTipText(WorkplacePlugin
				.getResourceString("OpenWithAction.tooltip")); //$NON-NLS-1$
		setDescription(WorkplacePlugin
				.getResourceString("OpenWithAction.description")); //$NON-NLS-1$
	}

	@Override
	public void run() {
		// run makes no permission or class check itself; it relies on isEnabled having been
		// consulted.
		if ((selection == null) || (selection.getFirstElement() == null)
				|| (objectsContentProvider == null))
			return;

		// Only the first element is passed on, even when several are selected.
		Object obj = selection.getFirstElement();

		OpenWithDocumentDelegate delegate = new OpenWithDocumentDelegate();

		if (delegate != null) {
			delegate.run(objectsContentProvider,
					new StructuredSelection(obj));
		}

	}

	public IStructuredSelection getSelection() {
		return selection;
	}

	public void setSelection(IStructuredSelection aSelection) {
		selection = aSelection;
	}

	/**
	 * Enables the execution of this action according to the current
	 * context selection.
	 */
	@Override
	public boolean isEnabled() {
		boolean enabled = false;

		// Enables/disables according to the current context selection.
		if ((selection != null) && (selection.getFirstElement() != null)) {
			// The first element is cast to BObject, so any other element type throws
			// ClassCastException here.
			BObject object = (BObject) selection.getFirstElement();
			IClassDescriptor classDescriptor = object.getClassDescriptor();

			IDynamicSpaceAdapter dynamicSpaceAdapter = objectsContentProvider
					.getDynamicSpaceAdapter();

			// With no space adapter, the method returns false without calling setEnabled, so the
			// stored enabled state is left as it was.
			if (dynamicSpaceAdapter != null) {
				// check for object permissions; only documents may be viewed
				if (dynamicSpaceAdapter.getConnection().getPermissionManager()
						.isPermitted(classDescriptor.getName(), "View")) { //$NON-NLS-1$
					// Example: a viewable object of class DOCUMENT_CLASS returns true; a viewable
					// object of any other class returns false.
					if (classDescriptor.getFullName().equals(DOCUMENT_CLASS)) {
						setEnabled(true);
						enabled = true;
					} else {
						setEnabled(false);
						enabled = false;
					}
				}else {
					setEnabled(false);
					enabled = false;
				}
			}
		} else {
			// Disable the associated action.
			setEnabled(false);
			enabled = false;
		}

		return enabled;
	}


}
