/*
 * Handshake message with no payload, sent under type ID_FETCH_HAND_SHAKE.
 */
package com.belmemex.p2prs.fetch.message;

public class FetchHandShake extends FetchMessage {

	private static final long serialVersionUID = 6809437371261739883L;

	@Override
	protected int returnType() {
		return IFetchMessage.ID_FETCH_HAND_SHAKE;
	}

}
