/*
 * Asks for a byte count starting at an offset within a piece, under type ID_FETCH_REQUEST.
 */
package com.belmemex.p2prs.fetch.message;

public class FetchRequest extends FetchMessage {

	private static final long serialVersionUID = 3382321083641817690L;
	private int pieceNbr;
	private int offset;
	private int bytes;

	/**
	 * All three values are stored as given, without range checks.
	 */
	public FetchRequest(int pieceNbr, int offset, int bytes) {
		this.pieceNbr = pieceNbr;
		this.offset = offset;
		this.bytes = bytes;
	}

	public int getPieceNbr() {
		return pieceNbr;
	}

	public int getOffset() {
		return offset;
	}

	public int getBytes() {
		return bytes;
	}

	@Override
	protected int returnType() {
		return IFetchMessage.ID_FETCH_REQUEST;
	}

}
