package com.belmemex.workplace.services.invitation;

/**
 * States of a space invitation, stored as their int value in the personal Invitation table.
 * The inviting peer keeps SENT, REMINDER_SENT, ACKNOWLEGED and DONE; the invited peer keeps
 * RECEIVED, ACCEPTED and DECLINED. Values grow along the handshake, so a status above
 * ACKNOWLEGED means the invitation needs no more answer.
 */
public enum InvitationStatus {

	/** The invitation was created and sent. */
	STATUS_SENT(0),
	/** The invitation was sent again to a peer that had not answered. */
	STATUS_REMINDER_SENT(1),
	/** The invitation arrived at the invited peer. */
	STATUS_RECEIVED(2),
	/** The invited user accepted. */
	STATUS_ACCEPTED(3),
	/** The invited user declined. */
	STATUS_DECLINED(4),
	/** The inviting peer acknowledged the acceptance and started sending the space. */
	STATUS_ACKNOWLEGED(5),
	/** The space was sent. */
	STATUS_DONE(6);

	private final int value;

	private InvitationStatus(int value) {
		this.value = value;
	}

	/**
	 * Returns the stored value of the status.
	 * 
	 * @return the value
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the status stored as the given value.
	 * 
	 * @param value
	 *            the stored value
	 * @return the status
	 * @throws IllegalArgumentException
	 *             if no status has the value
	 */
	public static InvitationStatus valueOf(int value) {
		for (InvitationStatus status : values()) {
			if (status.value == value) {
				return status;
			}
		}
		throw new IllegalArgumentException("Unknown invitation status " + value);
	}
}
