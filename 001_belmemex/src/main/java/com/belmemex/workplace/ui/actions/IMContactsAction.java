/*
 * Action that opens the IM page book through the IMGUIController singleton. Its label, tooltip and
 * address-book icon come from plugin resources.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.event.conference.IContactListProvider;
import com.belmemex.workplace.ui.im.impl.IMGUIController;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.IShellProvider;

public class IMContactsAction extends Action {
	private IShellProvider shellProvider;

	private IContactListProvider contactListProvider;

	public IMContactsAction(IShellProvider shellProvider) {
		this.shellProvider = shellProvider;
		setText(WorkplacePlugin.getResourceString("OpenContacts.label"));
		setToolTipText(WorkplacePlugin.getResourceString("OpenContacts.tooltip"));
		setImageDescriptor(ImageDescriptor.createFromImage(ImageFactory
				.getImage("address_book_32.png")));
	}

	@Override
	public void run() {
		IMGUIController controller = IMGUIController.getInstance();
		controller.openIMPageBook();
	}
}
