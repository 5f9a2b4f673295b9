/*
 * Serializable envelope for a payload sent between an originator and a destination, with version
 * information. The setter takes a Serializable, while the getter returns Object.
 */
package com.belmemex.workplace.services.im.transport;

import java.io.Serializable;

public interface ITransferObject extends Serializable {

	public String getDestination();

	public void setDestination(String destination);

	public String getOriginator();

	public void setOriginator(String originator);

	public void setVersion(IVersionable version);

	public IVersionable getVersion();

	public void setTransferObject(Serializable object);

	public Object getTransferObject();
}
