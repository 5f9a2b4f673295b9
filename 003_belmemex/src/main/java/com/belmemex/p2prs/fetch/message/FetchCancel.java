/*
 * Cancel message with no payload, sent under type ID_FETCH_CANCEL.
 */
package com.belmemex.p2prs.fetch.message;

public class FetchCancel extends FetchMessage {

	private static final long serialVersionUID = -1551417363363564756L;

	@Override
	protected int returnType() {
		return IFetchMessage.ID_FETCH_CANCEL;
	}

}
