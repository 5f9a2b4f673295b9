/*
 * Link object holding a name, a URL and a description as string properties, read and written by
 * key through the inherited accessors.
 */
package com.belmemex.models.standard;

import com.belmemex.models.base.BObject;
import com.belmemex.objectmanager.IConnection;

public class Link extends BObject {

	public static Link newLinkInstance(IConnection connection) {
		return (Link) connection.newObjectInstance(Link.class);
	}

	public String getDescription() {
		return (String) getProperty("description");
	}

	public String getName() {
		return (String) getProperty("name");
	}

	/**
	 * The URL is kept as a raw string; no format check happens here.
	 */
	public String getUrl() {
		return (String) getProperty("url");
	}

	public void setDescription(String description) {
		setProperty("description", description);
	}

	public void setName(String name) {
		setProperty("name", name);
	}

	public void setUrl(String url) {
		setProperty("url", url);
	}

}
