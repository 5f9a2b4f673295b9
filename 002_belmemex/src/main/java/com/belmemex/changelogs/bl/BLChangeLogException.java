/*
 * Checked exception that the change-log business layer uses to wrap lower-level failures or to
 * report an entity that was not stored.
 */
package com.belmemex.changelogs.bl;

public class BLChangeLogException extends Exception {

	private static final long serialVersionUID = 8027732112194950188L;

	public BLChangeLogException(String message) {
		super(message);
	}

	public BLChangeLogException(Exception ex) {
		super(ex);
	}

}
