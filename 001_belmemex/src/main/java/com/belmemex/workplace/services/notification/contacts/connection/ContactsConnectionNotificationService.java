package com.belmemex.workplace.services.notification.contacts.connection;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.services.cud.exceptions.CUDNoConnectionException;
import com.belmemex.services.cud.userinfo.UserInfo;
import com.belmemex.workplace.BackgroundTask;
import com.belmemex.workplace.services.contactlist.ContactListManager;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.notification.INotificationService;
import com.belmemex.workplace.services.notification.Notification;
import com.belmemex.workplace.services.notification.NotificationEvent;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.ui.dialog.UserProfileDialog;
import com.belmemex.workplace.util.CUDErrorHelper;
import com.belmemex.workplace.util.CUDErrorType;
import com.belmemex.workplace.util.MessageDialogType;

import org.eclipse.swt.widgets.Shell;

/**
 * Keeps the contact lists of two peers in step. When the local user changes a connection with
 * another user (adds, confirms, declines or removes it), that user's peer is sent a notification,
 * and on receiving it the peer synchronizes its contact list with the CUD at once instead of
 * waiting for the next scheduled synchronization.
 */
public class ContactsConnectionNotificationService implements INotificationService {

	private static final Log log = LogService.getLog(ContactsConnectionNotificationService.class);

	static final String SERVICE_ID = "INotificationService<ContactsConnectionNotificationService>"; //$NON-NLS-1$

	/* (non-Javadoc)
	 * @see com.belmemex.workplace.services.notification.INotificationService#getServiceId()
	 */
	@Override
	public String getServiceId() {
		return SERVICE_ID;
	}

	/**
	 * Synchronizes the local contact list with the CUD in the background.
	 * 
	 * @see com.belmemex.workplace.services.notification.INotificationService#processNotification(com.belmemex.workplace.services.notification.NotificationEvent)
	 */
	@Override
	public void processNotification(NotificationEvent event) {
		log.debug("Contact list changed by peer " + event.getNotification().getSourcePeerId());
		BackgroundTask.schedule(new Runnable() {
			public void run() {
				try {
					ContactListManager.synchronizeContactList();
				} catch (Exception e) {
					log.warn("Contact list synchronization failed", e);
				}
			}
		});
	}

	/**
	 * Tells the peer that its contact list has changed. The notification is sent in the
	 * background and runs on arrival without being shown.
	 * 
	 * @param peerId the peer id of the other user
	 */
	public static void contactListChanged(final String peerId) {
		BackgroundTask.schedule(new Runnable() {
			public void run() {
				// A task that throws would end the shared background timer, so failures are logged.
				try {
					Notification notification = new Notification(SERVICE_ID, peerId);
					notification.setAutoRun(true);
					if (!NotificationServer.getInstance().send(notification)) {
						log.debug("Contact list change not delivered to peer " + peerId);
					}
				} catch (RuntimeException e) {
					log.warn("Unable to tell peer " + peerId + " of the contact list change", e);
				}
			}
		});
	}

	/**
	 * Shows the CUD profile of the user. Must run on the UI thread; CUD errors are shown as error
	 * dialogs.
	 * 
	 * @param shell the parent shell
	 * @param userVO the user whose profile to show
	 */
	public static void showProfileFromCUD(Shell shell, UserVO userVO) {
		try {
			UserInfo userInfo = new UserInfo(CUDClientCommunicationService.getInstance().getUserProfile(userVO.getGUID()));
			new UserProfileDialog(shell, userInfo).open();
		} catch (CUDNoConnectionException e) {
			log.warn("showProfileFromCUD()", e);
			CUDErrorHelper.openDialog(MessageDialogType.Error, CUDErrorType.NoConnection);
		} catch (CUDCommunicationException e) {
			log.warn("showProfileFromCUD()", e);
			CUDErrorHelper.openDialog(MessageDialogType.Error, CUDErrorType.Common);
		}
	}
}
