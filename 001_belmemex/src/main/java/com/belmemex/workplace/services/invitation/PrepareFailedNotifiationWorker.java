package com.belmemex.workplace.services.invitation;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.models.personal.Invitation;
import com.belmemex.workplace.services.fetch.TargetFetchService;
import com.belmemex.workplace.services.notification.LocalNotification;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.util.PendingInvitaionHelper;

/**
 * Handles, on the invited peer, the answer that the inviting peer could not prepare the accepted
 * workspace: the accepted invitation is dropped, since the space will never arrive, and the user
 * is told with the message the inviting peer sent.
 */
public class PrepareFailedNotifiationWorker extends BackgroundWorker {

	private static final Log log = LogService.getLog(PrepareFailedNotifiationWorker.class);

	private PrepareFailedNotification notification = null;

	/**
	 * @param notification the received notification
	 */
	public PrepareFailedNotifiationWorker(PrepareFailedNotification notification) {
		super();
		this.notification = notification;
	}

	/* (non-Javadoc)
	 * @see com.belmemex.core.thread.pool.BackgroundWorker#doAsynchron()
	 */
	@Override
	public Object doAsynchron() {
		String invitationKey = notification.getInvitationKey();
		Invitation invitation = TargetFetchService.getInstance().getInvitationByKey(invitationKey);
		if (invitation != null) {
			PendingInvitaionHelper.removeInvitation(invitation);
			log.debug("Invitation dropped, the inviter failed to prepare the workspace KEY=" + invitationKey);
		} else {
			log.debug("No invitation to drop KEY=" + invitationKey);
		}
		LocalNotification failed = new LocalNotification();
		failed.setMessage(notification.getMessage());
		NotificationServer.getInstance().registerNotification(failed);
		return null;
	}
}
