package com.belmemex.p2prs.fetch.message;

public class FetchRawData extends FetchMessage {

	private static final long serialVersionUID = 5302066513090800828L;
	private byte[] data = null;
	private boolean isLast;

	// copies the first length bytes of data; offset is not applied
	public FetchRawData(byte[] data, int offset, int length, boolean isLast) {
		// Copies into a fresh array of length bytes, so later changes to the caller's buffer are
		// not seen; a length beyond data.length throws IndexOutOfBoundsException.
		this.data = new byte[length];
		System.arraycopy(data, 0, this.data, 0, length);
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
