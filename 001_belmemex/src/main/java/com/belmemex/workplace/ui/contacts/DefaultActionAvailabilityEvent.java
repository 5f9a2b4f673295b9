package com.belmemex.workplace.ui.contacts;

/**
 * The Class DefaultActionAvailabilityEvent.
 */
public class DefaultActionAvailabilityEvent implements IActionAvailabilityEvent {

	/** The is available. */
	boolean isAvailable;

	/** The data. */
	Object data;

	/**
	 * Instantiates a new default action availability event.
	 * 
	 * @param aIsAvailable
	 *            the a is available
	 * @param aData
	 *            the a data
	 */
	public DefaultActionAvailabilityEvent(boolean aIsAvailable, Object aData) {
		// Both values are set only here and never change afterwards.
		this.isAvailable = aIsAvailable;
		this.data = aData;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.belmemex.workplace.ui.contacts.IActionAvailabilityEvent#isAvailable
	 * ()
	 */
	public boolean isAvailable() {
		return isAvailable;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.belmemex.workplace.ui.contacts.IActionAvailabilityEvent#getData()
	 */
	public Object getData() {
		return data;
	}

}
