/*
 * Control message subtype typed Instant at PRIORITY_HIGH, with the creation time as its sequence.
 */
package com.belmemex.workplace.services.im.transport;

public class InstantMessage extends ControlMessage {

	private static final long serialVersionUID = 2097767460384675141L;

	public InstantMessage() {
		super();
		setType(MessageType.Instant);
		setPriority(PRIORITY_HIGH);
		setSequence(System.currentTimeMillis());
	}
}
