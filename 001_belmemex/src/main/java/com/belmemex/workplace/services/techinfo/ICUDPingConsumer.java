/*
 * Callback that receives the result of a CUD ping as an int.
 */
package com.belmemex.workplace.services.techinfo;

public interface ICUDPingConsumer {
	void handleCUDPingInfo(Integer time);
}
