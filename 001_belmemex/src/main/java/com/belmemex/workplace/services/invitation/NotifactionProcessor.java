package com.belmemex.workplace.services.invitation;

import java.io.Serializable;

/**
 * Progress of one acceptance in the {@link AcceptedNotifiationWorker} queue. The queue is
 * serialized to the acceptance store, so after a restart the worker knows which acceptances were
 * already handled. An acceptance is ready while it has been neither handled nor finished.
 */
public class NotifactionProcessor implements Serializable {

	private static final long serialVersionUID = -6742043375838160213L;

	/**
	 * The acceptance.
	 */
	private AcceptedNotification notification;

	/**
	 * Set once the acceptance has been handled.
	 */
	private boolean sent = false;

	/**
	 * Set once the acceptance may leave the queue.
	 */
	private boolean finished = false;

	/**
	 * Creates the processor for an acceptance.
	 * 
	 * @param notification
	 *            the acceptance
	 */
	public NotifactionProcessor(AcceptedNotification notification) {
		this.notification = notification;
	}

	/**
	 * Returns the acceptance.
	 * 
	 * @return the acceptance
	 */
	public AcceptedNotification getNotifcation() {
		return notification;
	}

	/**
	 * Tells whether the acceptance still has to be handled.
	 * 
	 * @return true if neither handled nor finished
	 */
	public boolean isReadyForSent() {
		return !sent && !finished;
	}

	/**
	 * Records that the acceptance has been handled.
	 */
	public void sent() {
		sent = true;
	}

	/**
	 * Records that the acceptance may leave the queue.
	 */
	public void finish() {
		finished = true;
	}

	/**
	 * Tells whether the acceptance may leave the queue.
	 * 
	 * @return true once finished
	 */
	public boolean isFinished() {
		return finished;
	}
}
