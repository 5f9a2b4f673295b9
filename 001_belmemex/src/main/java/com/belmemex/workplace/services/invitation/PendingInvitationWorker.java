package com.belmemex.workplace.services.invitation;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.database.Personal;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.personal.Invitation;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.RSManager;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.notification.NotificationServer;
import com.belmemex.workplace.util.PendingInvitaionHelper;

import java.util.Collection;

/**
 * Background worker that sends each invitation still in the sent state once more, for
 * invitations the invited peer may have missed while it was offline. An invitation that reaches
 * its peer moves to the reminder-sent state and is not sent again; the invited peer ignores a
 * second copy of an invitation it already has. Invitations for spaces that no longer exist here
 * are removed.
 */
public class PendingInvitationWorker extends BackgroundWorker {

	private static final Log log = LogService.getLog(PendingInvitationWorker.class);

	/** pause between two rounds, in milliseconds */
	private static final long SLEEP_TIME = 5 * 60 * 1000;

	private static PendingInvitationWorker instance = null;

	private PendingInvitationWorker() {
		super();
	}

	/**
	 * @return the singleton instance
	 */
	public static synchronized PendingInvitationWorker getInstance() {
		if (instance == null) {
			instance = new PendingInvitationWorker();
		}
		return instance;
	}

	/**
	 * Works round by round while running.
	 * 
	 * @see com.belmemex.core.thread.pool.BackgroundWorker#doAsynchron()
	 */
	public Object doAsynchron() {
		while (isRunning()) {
			try {
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				log.debug("PendingInvitationWorker interrupted");
			}
			if (!isRunning()) {
				break;
			}
			try {
				resendPendingInvitations();
			} catch (Exception e) {
				log.warn("PendingInvitationWorker.doAsynchron()", e);
			}
		}
		return null;
	}

	/**
	 * Sends every invitation in the sent state once more.
	 */
	private void resendPendingInvitations() {
		Collection<?> invitations = PendingInvitaionHelper.getInvitations(new Integer[] { InvitationStatus.STATUS_SENT.getValue() });
		if (invitations == null) {
			return;
		}
		for (Object o : invitations) {
			Invitation invitation = (Invitation) o;
			IDynamicSpaceAdapter adapter = SpacesService.getInstance().getDynamicSpaceAdapterById(invitation.getDomainId());
			if (adapter == null) {
				log.debug("Space of pending invitation is gone KEY=" + invitation.getServiceId());
				PendingInvitaionHelper.removeInvitation(invitation);
				continue;
			}
			DynamicSpace space = adapter.getDynamicSpace();
			InvitationVersionNotification notification = new InvitationVersionNotification(invitation.getPeerId(),
					space, Personal.getAccount(), RSManager.getReplicationService().getPeerManager().getMyInfo(),
					PendingInvitaionHelper.getKnownPeersInfos(space));
			notification.setInvitationKey(invitation.getServiceId());
			notification.setTargetName(invitation.getTargetName());
			if (NotificationServer.getInstance().send(notification)) {
				invitation.setStatus(new Integer(InvitationStatus.STATUS_REMINDER_SENT.getValue()));
				invitation.store();
				log.debug("Pending invitation sent again KEY=" + invitation.getServiceId());
			}
		}
	}
}
