/*
 * Hands the users supplied by its info provider to the IM controller as new contacts, then closes
 * the shell it was given, such as the add-contact dialog.
 */
package com.belmemex.workplace.ui.contacts;

import com.belmemex.services.cud.userinfo.BaseUserInfo;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.im.impl.IMGUIController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;

public class AddCUDContactAction extends BaseUserInfoAction {
	private IShellProvider shellProvider;

	public AddCUDContactAction(IBaseUserInfoProvider infoProvider,
			IShellProvider shellProvider) {
		this("Add Contact", infoProvider, shellProvider);
	}

	public AddCUDContactAction(String text,
			IBaseUserInfoProvider infoProvider, IShellProvider shellProvider) {
		super(infoProvider);
		setText(text);
		setImageDescriptor(ImageFactory
				.getImageDescriptor("businessman_add_new_16.png"));
		this.shellProvider = shellProvider;
	}

	public void run() {
		List<String> userIds = new ArrayList<String>();
		// With no provider nothing happens and the shell stays open.
		if (this.infoProvider != null) {
			BaseUserInfo[] infos = this.infoProvider.getBaseUserInfos();
			List<BaseUserInfo> l = Arrays.asList(infos);
			if (l != null) {
				for (BaseUserInfo info : l) {
					userIds.add(info.getUserID());
				}
				IMGUIController controller = IMGUIController.getInstance();
				// The whole list is passed on, and the shell is closed only after the controller
				// call returns.
				controller.addBelmemexContacts(l);
				closeParentShell();
			}
		}
	}

	/**
	 * Closes only a shell that exists and is not yet disposed, so a missing provider or an already
	 * closed dialog is a no-op.
	 */
	private void closeParentShell() {
		if (shellProvider != null) {
			Shell shell = shellProvider.getShell();
			if (shell != null && !shell.isDisposed()) {
				shell.close();
			}
		}
	}
}
