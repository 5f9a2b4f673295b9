/*
 * Adds nothing to ChannelManager; each instance has its own independent GUID-to-channel map.
 */
package com.belmemex.workplace.services.im.transport.managers;

public class IncomingMessageManager extends ChannelManager {
}
