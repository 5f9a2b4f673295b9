/*
 * Menu action that asks the CUD communication service for a user's profile on a pooled worker
 * thread. The user id comes from setUserId and the listener id from the constructor or
 * setListenerId. run does nothing while the listener id is null; otherwise it hands a
 * UserProfileWorker to ThreadPool together with the SwtAsynchronWorkerAdapter class. The worker
 * reads both fields from the enclosing action when it executes, so it sends the values held at
 * that moment. Connection and communication failures are printed and then shown as error dialogs
 * through CUDErrorHelper.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.core.thread.pool.NoMoreWorkerThreadsException;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.exceptions.CUDNoConnectionException;
import com.belmemex.workplace.thread.SwtAsynchronWorker;
import com.belmemex.workplace.thread.SwtAsynchronWorkerAdapter;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.im.impl.IMGUIController;
import com.belmemex.workplace.util.CUDErrorHelper;
import com.belmemex.workplace.util.CUDErrorType;
import com.belmemex.workplace.util.MessageDialogType;

import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;

/**
 * Show the profile of a selected user
 */
public class ShowUserProfileAction extends Action implements Runnable {

	/**
	 * Starts as null, which leaves enablement to the inherited Action flag; once set, isEnabled
	 * always reports true.
	 */
	private String userId;
	private String listenerId;

	public ShowUserProfileAction() {
		// The no-argument form leaves listenerId null, so run stays a no-op until setListenerId
		// supplies one.
		this(null);
	}

	public ShowUserProfileAction(String commId) {
		this.listenerId = commId;
		ResourceBundle bundle = ResourceBundle
				.getBundle("com.belmemex.workplace.ui.contacts.ContactPageBookBundle");
		// The menu label is looked up under the menu.item.showProfile key of the contacts bundle.
		setText(IMGUIController.getBundleProperty(bundle,
				"menu.item.showProfile"));
		setImageDescriptor(ImageFactory.getImageDescriptor("id_card_view_32.png"));
	}

	// ///////////////////////////////////////////////////////////////
	// /////////////// Run
	// ////////////////////////////////////////

	public void run() {

		if (listenerId == null) {
			return;
		}

		UserProfileWorker worker = new UserProfileWorker();
		try {
			// The request runs off the calling thread; if the pool has no free worker or the
			// adapter cannot be instantiated, the request is dropped after its stack trace is
			// printed.
			ThreadPool.getInstance().performWork(worker, SwtAsynchronWorkerAdapter.class);
		} catch (NoMoreWorkerThreadsException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
	}
	
    public boolean isEnabled() {
        // A non-null user id overrides the inherited enabled flag, even if setEnabled(false) was
        // called.
        if (userId != null) {
            return true;
        }
        return super.isEnabled();
    }

	// ///////////////////////////////////////////////////////////////
	// ////////////////// Setter
	// ////////////////////////////
	// ///////////////////////////////////////////////////////////////

	/**
	 * @param listenerId
	 *            the listenerId to set
	 */
	public void setListenerId(String listenerId) {
		this.listenerId = listenerId;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	private class UserProfileWorker extends SwtAsynchronWorker {

		@Override
		public Object doAsynchron() {
			try {
				// Falls back to an empty string if the listener id became null after run checked
				// it.
				String listenerId = "";
				if (ShowUserProfileAction.this.listenerId != null) {
					listenerId = ShowUserProfileAction.this.listenerId;
				}
				CUDClientCommunicationService
						.getInstance()
						.getUserProfile(userId, listenerId);
			} catch (CUDNoConnectionException e) {
				e.printStackTrace();
				CUDErrorHelper.openDialog(MessageDialogType.Error,
						CUDErrorType.NoConnection);
			} catch (CUDCommunicationException e) {
				e.printStackTrace();
				CUDErrorHelper.openDialog(MessageDialogType.Error,
						CUDErrorType.Common);
			}
			// The worker produces no value; every path returns null.
			return null;
		}

	}

}
