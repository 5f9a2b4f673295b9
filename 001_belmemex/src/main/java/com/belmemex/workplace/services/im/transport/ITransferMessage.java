/*
 * Serializable message addressed by originator and destination, with a version number.
 */
package com.belmemex.workplace.services.im.transport;

import java.io.Serializable;

public interface ITransferMessage extends Serializable {

    public String getDestination();

    public String getOriginator();

    public short getVersion();
}
