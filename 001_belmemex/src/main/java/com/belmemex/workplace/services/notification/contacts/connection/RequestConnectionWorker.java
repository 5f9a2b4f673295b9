package com.belmemex.workplace.services.notification.contacts.connection;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.workplace.services.im.bl.IControllerFacade;
import com.belmemex.workplace.services.im.bl.impl.ControllerFacadeImpl;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.dialog.YesNoBox;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.ui.PlatformUI;

/**
 * Asks the user whether to accept a connection another user requested, then confirms or declines
 * the request at the CUD.
 */
public class RequestConnectionWorker extends BackgroundWorker {

	private static final Log log = LogService.getLog(RequestConnectionWorker.class);

	/**
	 * CUD contact ids of the requests the user is being asked about. Every contact list
	 * synchronization queues a worker for a request still pending, so one request is asked once.
	 */
	private static final Set<Long> asking = new HashSet<Long>();

	/**
	 * The user asking for the connection.
	 */
	private UserVO userVO;

	/**
	 * The user's answer; set on the UI thread.
	 */
	private boolean accepted = false;

	/**
	 * @param userVO the user asking for the connection
	 */
	public RequestConnectionWorker(UserVO userVO) {
		super();
		this.userVO = userVO;
	}

	/* (non-Javadoc)
	 * @see com.belmemex.core.thread.pool.BackgroundWorker#doAsynchron()
	 */
	@Override
	public Object doAsynchron() {
		final Long contactId = Long.valueOf(userVO.getCudContactId());
		synchronized (asking) {
			if (!asking.add(contactId)) {
				return null;
			}
		}
		try {
			ask();
		} finally {
			synchronized (asking) {
				asking.remove(contactId);
			}
		}
		return null;
	}

	private void ask() {
		final String name = userVO.getFullName() != null ? userVO.getFullName() : userVO.getGUID();
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				YesNoBox box = new YesNoBox();
				box.setTitle(WorkplacePlugin.getResourceString("Notification.contactRequest.title")); //$NON-NLS-1$
				box.setMessage(WorkplacePlugin.getResourceString("Notification.contactRequest.message", //$NON-NLS-1$
						new String[] { name }));
				accepted = box.open() == SWT.YES;
			}
		});
		IControllerFacade facade = ControllerFacadeImpl.getInstance();
		boolean done = accepted ? facade.confirmContact(userVO) : facade.declineContact(userVO);
		log.debug("Connection request of " + userVO.getGUID() + (accepted ? " confirmed" : " declined")
				+ (done ? "" : " (failed)"));
	}
}
