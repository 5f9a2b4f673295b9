package com.belmemex.p2prs.fetch.message;

public abstract class FetchMessage implements IFetchMessage {

	private static final long serialVersionUID = -5383765930990226418L;

	private final int type;
	private int version;

	{
		version = 2;
		// Runs in superclass construction before subclass fields are set, so returnType must
		// return a constant.
		type = returnType();
	}

	public int getVersion() {
		// A stream lacking version deserializes as 0, reported as 1.
		return version == 0 ? 1 : version;
	}

	public final int getType() {
		return type;
	}

	/**
	 * Implemented by subclasses
	 * 
	 * @return Integer id for this message type
	 */
	protected abstract int returnType();

}
