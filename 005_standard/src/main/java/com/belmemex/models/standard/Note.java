/*
 * Note object with subject, subtitle and text string properties read and written by key, with new
 * instances obtained from a connection.
 */
package com.belmemex.models.standard;

import com.belmemex.models.base.BObject;
import com.belmemex.objectmanager.IConnection;

public class Note extends BObject {

	public static Note newNoteInstance(IConnection connection) {
		return (Note) connection.newObjectInstance(Note.class);
	}

	public String getSubject() {
		return (String) getProperty("subject");
	}

	public String getSubtitle() {
		return (String) getProperty("subtitle");
	}

	/**
	 * Each getter casts to String, so a non-string value stored under the same key throws
	 * ClassCastException.
	 */
	public String getText() {
		return (String) getProperty("text");
	}

	public void setSubject(String subject) {
		setProperty("subject", subject);
	}

	public void setSubtitle(String subtitle) {
		setProperty("subtitle", subtitle);
	}

	public void setText(String text) {
		setProperty("text", text);
	}

}
