/*
 * Reports a current version and the versions supported.
 */
package com.belmemex.workplace.services.im.transport;

import java.io.Serializable;

public interface IVersionable extends Serializable {

	public short getCurrentVersion();

	public short[] getSupportedVersions();
}
