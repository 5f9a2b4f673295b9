/*
 * Document object storing a name, a size and binary content as named properties, created through a
 * connection.
 */
package com.belmemex.models.standard;

import com.belmemex.models.base.BObject;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.LongBinaryItem;

public class Document extends BObject {

	public static Document newDocumentInstance(IConnection connection) {
		return (Document) connection.newObjectInstance(Document.class);
	}

	public LongBinaryItem getBinary() {
		return (LongBinaryItem) getProperty("binary");
	}

	public String getName() {
		return (String) getProperty("name");
	}

	/**
	 * Size is its own stored property; nothing here derives it from the binary content.
	 */
	public Integer getSize() {
		return (Integer) getProperty("size");
	}

	public void setBinary(LongBinaryItem binary) {
		setProperty("binary", binary);
	}

	public void setName(String name) {
		setProperty("name", name);
	}

	public void setSize(Integer size) {
		setProperty("size", size);
	}

	/**
	 * Always returns false, so this class never reports size as derivable and it comes only from
	 * setSize.
	 */
	public boolean isSizeComputable() {
		return false;
	}

}
