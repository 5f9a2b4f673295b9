/*
 * Announces one piece by its number, sent under type ID_FETCH_HAVE; the number is fixed when the
 * message is built.
 */
package com.belmemex.p2prs.fetch.message;

public class FetchHave extends FetchMessage {

	private static final long serialVersionUID = -3587246945087509950L;
	private int pieceNbr;

	public int getPieceNbr() {
		return pieceNbr;
	}

	public FetchHave(int pieceNbr) {
		this.pieceNbr = pieceNbr;
	}

	@Override
	protected int returnType() {
		return IFetchMessage.ID_FETCH_HAVE;
	}

}
