package com.belmemex.p2prs.fetch.message;

public class FetchRawData extends FetchMessage {

	private static final long serialVersionUID = 5302066513090800828L;
	private byte[] data = null;
	private boolean isLast;

	// copies length bytes of data starting at offset
	public FetchRawData(byte[] data, int offset, int length, boolean isLast) {
		// Copies into a fresh array of length bytes, so later changes to the caller's buffer are
		// not seen; an offset plus length beyond data.length throws IndexOutOfBoundsException.
		this.data = new byte[length];
		System.arraycopy(data, offset, this.data, 0, length);
		this.isLast = isLast;
	}

	public FetchRawData(byte[] data, boolean isLast) {
		this(data, 0, data.length, isLast);
	}

	@Override
	protected int returnType() {
		return IFetchMessage.ID_FETCH_RAW_DATA;
	}

	/**
	 * @return the data
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @return the isLast
	 */
	public boolean isLast() {
		return isLast;
	}

}
