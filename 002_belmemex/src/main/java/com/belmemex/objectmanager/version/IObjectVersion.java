package com.belmemex.objectmanager.version;

/**
 * Version of an object or of an object change, compared by {@link ConcurrentVersionsService}
 * to decide conflicts.
 */
public interface IObjectVersion {

	/**
	 * @return the version the change was based on
	 */
	long getBaseVersion();

	/**
	 * @return identifier of the object
	 */
	String getObjectIdentifier();

	/**
	 * @return the version (modification time in milliseconds)
	 */
	long getVersion();
}
