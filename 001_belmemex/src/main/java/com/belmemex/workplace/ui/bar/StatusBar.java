/*
 * Builds the application's status line once and keeps it as a singleton. createStatusbar must run
 * before getInstance; the private constructor rejects a null manager. init then adds five
 * contribution items in order: traffic, user name, user status, notifications and the lock image.
 * Later calls work on single items through this instance: updateUsername rereads the name from the
 * stored account, while setNotificationWindow and initTrafficItem hand collaborators to the
 * notification and traffic items.
 */
package com.belmemex.workplace.ui.bar;

import com.belmemex.database.Personal;
import com.belmemex.models.personal.Account;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.notification.ExtendedNotificationWindow;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.services.notification.NotificationsContributionItem;
import com.belmemex.workplace.services.presence.AccountStatus;
import com.belmemex.workplace.services.presence.PresenceService;
import com.belmemex.workplace.util.TextUtils;

import org.eclipse.jface.action.IStatusLineManager;

public class StatusBar {


	private static StatusBar instance = null;

private IStatusLineManager statusLineManager = null;

private TrafficContributionItem trafficContributionItem = null;

private UserNameContributionItem usernameContributionItem = null;

private UserStatusContributionItem userstatusContributionItem = null;

private NotificationsContributionItem notificationContributionItem = null;

private LockImageContributionItem lockContributionItem = null;

/**
 * Creates the status bar.
 * 
 * @param statusLineManager
 */
public static synchronized StatusBar createStatusbar(IStatusLineManager statusLineManager) {
	// Later calls return the first instance and ignore their argument.
	if (instance == null) {
		instance = new StatusBar(statusLineManager);
	}
	return instance;
}

/**
 * @return StatusBar current instance
 */
public static synchronized StatusBar getInstance() {
	if (instance == null) {
		// Thrown for every call made before createStatusbar has run.
		throw new IllegalStateException(
				"Statusbar is not initialized! Call createStatusBar first!");
	}
	return instance;
}

/**
 * Set the reference to the notification object.
 */
public void setNotificationWindow(ExtendedNotificationWindow notficationWindow) {

	if (notficationWindow == null) {
		throw new IllegalArgumentException(
				"Argument notficationWindow can not be null!");
	}

	// The item is created in init, so it exists once construction has completed.
	notificationContributionItem.setNotificationWindow(notficationWindow);
}

/**
 * Initializes the traffic item with the given adapter.
 */
public void initTrafficItem(IDynamicSpaceAdapter dynamicSpaceAdapter) {
	trafficContributionItem.initProgressRoutines(dynamicSpaceAdapter);
}

private StatusBar(IStatusLineManager statusLineManager) {
	if (statusLineManager == null) {
		throw new IllegalArgumentException("Argument manager can not be null");
	}

	this.statusLineManager = statusLineManager;

	init();
}

/**
 * @return the statusLineManager
 */
private IStatusLineManager getStatusLineManager() {
	return statusLineManager;
}

/**
 * @param statusLineManager
 *            the statusLineManager to set
 */
public void setStatusLineManager(IStatusLineManager statusLineManager) {
	// init added its items to the manager given at creation; later updateUsername calls refresh
	// whichever manager is set here.
	this.statusLineManager = statusLineManager;
}

/**
 * Resets the username in the status bar
 */
public void updateUsername() {
	readAccountFromPersonal(this.usernameContributionItem);
	getStatusLineManager().update(true);
}

private void init() {
	trafficContributionItem = prepareTrafficItem();
	getStatusLineManager().add(trafficContributionItem);

	usernameContributionItem = prepareUsernamePanel();
	getStatusLineManager().add(usernameContributionItem);

	userstatusContributionItem = prepareUserstatusPanel();
	getStatusLineManager().add(userstatusContributionItem);

	notificationContributionItem = prepareNotifcationPanel();
	getStatusLineManager().add(notificationContributionItem);

	lockContributionItem = new LockImageContributionItem();
	getStatusLineManager().add(lockContributionItem);
}

private NotificationsContributionItem prepareNotifcationPanel() {

	NotificationServer notificationServer = NotificationServer.getInstance();
	return new NotificationsContributionItem(
			notificationServer);
}

private UserStatusContributionItem prepareUserstatusPanel() {

	Account account = Personal.getAccount();
	Integer statusValue = account.getStatus();

	// A missing or offline stored status is replaced by online and sent to the presence service
	// together with the account's status message.
	if (statusValue == null || statusValue == AccountStatus.STATUS_OFFLINE) {
		statusValue = AccountStatus.STATUS_ONLINE;

		PresenceService presenceService = PresenceService.getInstance();
		presenceService.setCurrentStatus(statusValue, account
				.getStatusMessage());
	}

	UserStatusContributionItem userstatusPanelItem = new UserStatusContributionItem();
	PresenceService.getInstance();
	// The label shows the presence service's current status, not the account value read above.
	userstatusPanelItem.setText(PresenceService.getStatusString(PresenceService
			.getCurrentStatus()));
	return userstatusPanelItem;

}

private UserNameContributionItem prepareUsernamePanel() {
	UserNameContributionItem usernamePanelItem = new UserNameContributionItem();
	readAccountFromPersonal(usernamePanelItem);

	return usernamePanelItem;
}

private TrafficContributionItem prepareTrafficItem() {
	return new TrafficContributionItem();
}

private void readAccountFromPersonal(UserNameContributionItem usernamePanelItem) {
	String username = "";

	// Example: first name "Ann" and last name "Lee" give "Ann Lee"; only a last name "Lee" gives "
	// Lee"; with neither, getFullName is used.
	if (Personal.getAccount().getFirstName() != null) {
		username = Personal.getAccount().getFirstName();
	}
	if (Personal.getAccount().getLastName() != null) {
		username = username + " " + Personal.getAccount().getLastName();
	}

	if (username.length() == 0) {
		username = Personal.getAccount().getFullName();
	}

	// The assembled name is escaped with TextUtils before it is shown.
	username = TextUtils.escapeSymbols(username);
	usernamePanelItem.setText(username);
}

/**
 * @return the userstatusContributionItem
 */
public UserStatusContributionItem getUserStatusContributionItem() {
	return userstatusContributionItem;
}
}
