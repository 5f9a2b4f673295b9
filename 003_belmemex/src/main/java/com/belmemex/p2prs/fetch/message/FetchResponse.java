/*
 * Response message with no payload, sent under type ID_FETCH_RESPONSE.
 */
package com.belmemex.p2prs.fetch.message;

public class FetchResponse extends FetchMessage {

	private static final long serialVersionUID = 6808298100351430582L;

	@Override
	protected int returnType() {
		return IFetchMessage.ID_FETCH_RESPONSE;
	}

}
