/*
 * Invites the contacts supplied by an info provider to a dynamic space through IMGUIController.
 * When configured to, it then closes the window of the given shell provider. isEnabled reports
 * true only for a non-empty contact array, while run also proceeds when the array is empty.
 */
package com.belmemex.workplace.ui.members;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.services.cud.userinfo.BaseUserInfo;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.contacts.BaseUserInfoAction;
import com.belmemex.workplace.ui.contacts.IBaseUserInfoProvider;
import com.belmemex.workplace.ui.im.impl.IMGUIController;

import java.util.Arrays;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;

public class InviteAction extends BaseUserInfoAction {

	private static final Log log = LogService.getLog(InviteAction.class);
	private IShellProvider shellProvider;
	private boolean closeWindowAfterAction;
	IDynamicSpaceAdapter dsAdapter;

	/**
	 * This constructor leaves shellProvider null and closeWindowAfterAction false, so run never
	 * closes a window, and it sets no image.
	 */
	InviteAction(IBaseUserInfoProvider infoProvider,IDynamicSpaceAdapter dsAdapter,String label) {
		super(infoProvider);
		this.dsAdapter = dsAdapter;
		this.setText(label);
	}

	public InviteAction(IBaseUserInfoProvider infoProvider,IDynamicSpaceAdapter dsAdapter,String label, IShellProvider shellProvider,
	    boolean closeWindowAfterAction) {
		super(infoProvider);
		this.shellProvider = shellProvider;
		this.dsAdapter = dsAdapter;
		this.closeWindowAfterAction = closeWindowAfterAction;
		this.setText(label);
		this.setImageDescriptor(ImageFactory.getImageDescriptor("user_add_16.png"));
	}

	@Override
	public boolean isEnabled() {
		BaseUserInfo[] infos;
		IBaseUserInfoProvider infoProvider = getInfoProvider();
		// The assignment inside the condition fetches the contacts once. A null provider, a null
		// array or a zero length each disable the action.
		if (infoProvider != null && ((infos = infoProvider.getBaseUserInfos()) != null) && (infos.length > 0)) {
			return true;
		}
		return false;
	}

	@Override
	public void run() {
		IBaseUserInfoProvider infoProvider = getInfoProvider();
		BaseUserInfo[] infos;
		if (infoProvider != null && (infos = infoProvider.getBaseUserInfos()) != null) {
			IMGUIController.getInstance().inviteCUDContacts(dsAdapter,Arrays.asList(infos));
			if (log.isDebugEnabled()) {
				log.debug("Invited contacts " + Arrays.asList(infos));
			}
		}
		// Skips closing when there is no shell or it is already disposed, so running after the
		// window was closed does not fail.
		if (closeWindowAfterAction && shellProvider != null ) {
			Shell shell = shellProvider.getShell();
			if (shell != null && !shell.isDisposed()) {
				shell.close();
			}
		}
	}

}
