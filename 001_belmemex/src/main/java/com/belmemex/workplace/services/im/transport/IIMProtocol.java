/*
 * Versioned handler for incoming control messages; processMessage reports whether the message was
 * handled.
 */
package com.belmemex.workplace.services.im.transport;

public interface IIMProtocol {

	public short getProtocolVersion();
	
	public boolean processMessage(ControlMessage message);
}
