/*
 * Opens the link behind the first selected element after the base class handling has run.
 * Selections whose first element is not a BObject are ignored, and OpenLinkHelper launches the
 * object's url property.
 */
package com.belmemex.workplace.ui.links;

import com.belmemex.models.base.BObject;
import com.belmemex.workplace.ui.objectnavigator.AbstractUnreadMarkObjectActionDelegate;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import org.eclipse.jface.viewers.IStructuredSelection;

public class OpenLinkDelegate extends AbstractUnreadMarkObjectActionDelegate {

	@Override
	public void run(IObjectsContentProvider provider,
			IStructuredSelection structuredSelection) {
		super.run(provider, structuredSelection);
		
		Object o = structuredSelection.getFirstElement();
		if (null == o || !(o instanceof BObject)) {
			return;
		}
		
		BObject bo = (BObject) o;
		OpenLinkHelper.open(bo);
	}

}
