/*
 * Read and write access to a bundle's originator, destination and bundle id.
 */
package com.belmemex.workplace.services.im.transport;

public interface IBundle {

	public abstract String getOriginator();
	
	public abstract void setOriginator(String originator);

	public abstract String getDestination();
	
	public abstract void setDestination(String destination);
	
	public abstract String getBundleId();

	public abstract void setBundleId(String bundleId);
	
}
