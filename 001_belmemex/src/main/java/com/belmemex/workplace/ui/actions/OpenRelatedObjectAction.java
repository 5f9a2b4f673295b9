/*
 * Opens the object behind the first selected RelatedObject of a relation view. Any business form
 * open in the active window is closed first, and run stops if the form does not close. If the
 * space's delegate distributor has a custom open delegate for the object's class, that delegate
 * runs. Otherwise the class's default form is opened through BusinessFormManager, backed by a
 * SimpleFormDataController on the space's connection. The caller must set the selection with
 * setSelection before run.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.forms.UIForm;
import com.belmemex.forms.swt.SWTForm;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IFormDescriptor;
import com.belmemex.workplace.ui.BusinessFormManager;
import com.belmemex.workplace.ui.FormManager;
import com.belmemex.workplace.ui.SimpleFormDataController;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.objectnavigator.DefaultOpenObjectDelegat;
import com.belmemex.workplace.ui.objectnavigator.IObjectActionDelegate;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;
import com.belmemex.workplace.ui.objectnavigator.RelatedObject;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;

public class OpenRelatedObjectAction extends Action {

	/**
	 * Supplied by the caller via setSelection; run reads only its first element.
	 */
	IStructuredSelection selection;

	IObjectsContentProvider objectsContentProvider;

	public OpenRelatedObjectAction(
			IObjectsContentProvider aObjectsContentProvider) {
		super();

		objectsContentProvider = aObjectsContentProvider;

		setText(WorkplacePlugin
				.getResourceString("OpenRelatedObjectAction.label"));
		setToolTipText(WorkplacePlugin
				.getResourceString("OpenRelatedObjectAction.tooltip"));
		setDescription(WorkplacePlugin
				.getResourceString("OpenRelatedObjectAction.description"));
	}

	@Override
	public void run() {
		// No selection, an empty selection or no content provider makes run a no-op.
		if ((selection == null) || (selection.getFirstElement() == null)
				|| (objectsContentProvider == null))
			return;

		boolean result = true;

		SWTForm businessForm = BusinessFormManager
				.getSWTForm(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow());

		// close an open form first; stop if it does not close
		if (businessForm != null)
			result = businessForm.close();

		// result is true when no form was open or the open one agreed to close.
		if (result) {
			Object obj = selection.getFirstElement();

			// Elements that are not RelatedObject are ignored without any message.
			if (obj instanceof RelatedObject) {
				RelatedObject relatedObject = (RelatedObject) obj;

				// The delegate is chosen by the class descriptor of the wrapped object, not of the
				// RelatedObject itself.
				IObjectActionDelegate delegate = objectsContentProvider
						.getDynamicSpaceAdapter().getGlobalSpaceAdapter()
						.getActionDelegateDistributor()
						.getOpenActionDelegateInstance(
								relatedObject.getObject().getClassDescriptor());

				// DefaultOpenObjectDelegat is treated like having no delegate, so generic classes
				// take the form path below.
				if ((delegate != null)
						&& !(delegate instanceof DefaultOpenObjectDelegat)) {

					// The delegate gets the unwrapped object as a one-element selection.
					delegate.run(objectsContentProvider, new StructuredSelection(
							relatedObject.getObject()));

				} else {
					// opens business form with the default form descriptor
					IClassDescriptor classDescriptor = relatedObject
							.getObject().getClassDescriptor();

					// A class with no forms opens nothing. A null default form is likewise
					// skipped.
					if (classDescriptor.getForms().length > 0) {
						IFormDescriptor formDescriptor = FormManager
								.getDefaultForm(objectsContentProvider
										.getDynamicSpaceAdapter()
										.getGlobalSpaceAdapter(),
										classDescriptor);

						if (formDescriptor != null) {
							SimpleFormDataController formDataController = new SimpleFormDataController(
									objectsContentProvider
											.getDynamicSpaceAdapter()
											.getConnection(), formDescriptor,
									relatedObject.getObject());

							UIForm form = BusinessFormManager
									.openForm(formDataController);

							// openForm may return null, and then nothing is shown.
							if (form != null)
								form.show();
						}
					}
				}
			}
		}

	}

	
	public IStructuredSelection getSelection() {
		return selection;
	}

	public void setSelection(IStructuredSelection aSelection) {
		selection = aSelection;
	}

}
