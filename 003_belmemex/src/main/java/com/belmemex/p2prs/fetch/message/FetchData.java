/*
 * Carries one block of a piece as raw bytes, named by piece and block number, under type
 * ID_FETCH_DATA.
 */
package com.belmemex.p2prs.fetch.message;

public class FetchData extends FetchMessage {

	private static final long serialVersionUID = 1336687231469509241L;
	private int pieceNbr;
	private int blockNbr;
	private byte[] data;

	/**
	 * The array reference is stored as given.
	 */
	public FetchData(int pieceNbr, int blockNbr, byte[] data) {
		this.pieceNbr = pieceNbr;
		this.blockNbr = blockNbr;
		this.data = data;
	}

	public int getPieceNbr() {
		return pieceNbr;
	}

	public int getBlockNbr() {
		return blockNbr;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	protected int returnType() {
		return IFetchMessage.ID_FETCH_DATA;
	}

}
