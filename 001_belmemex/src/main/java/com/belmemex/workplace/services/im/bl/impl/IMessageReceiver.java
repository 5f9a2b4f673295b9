package com.belmemex.workplace.services.im.bl.impl;

import com.belmemex.workplace.services.im.transport.GlobalMessage;

import java.util.List;

/** IMessageReceiver interface represent status changing after delivering process
 */
public interface IMessageReceiver {
	 /** Receiving of message
	 * @param gm - global message
	 */
	void receiveMessage(List<GlobalMessage> gm);
	 /** Not sent message
	 * @param gm - global message
	 */
	void notSent(List<GlobalMessage> gm);
	 /** Confirmed message
	 * @param gm - global message
	 */
	void confirmed(List<GlobalMessage> gm);
}
