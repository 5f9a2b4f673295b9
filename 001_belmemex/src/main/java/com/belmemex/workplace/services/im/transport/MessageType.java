/*
 * Message kinds; Pending makes createOutgoingBundles skip messages already in flight.
 */
package com.belmemex.workplace.services.im.transport;

public enum MessageType {
	Pending,
	Control,
	Instant,
}
