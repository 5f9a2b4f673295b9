/*
 * Envelope that holds a Serializable payload as serialized bytes, together with a protocol version
 * and the originator and destination GUIDs. setTransferObject serializes the payload at once, so
 * later changes to the object passed in are not carried; getTransferObject deserializes the stored
 * bytes on each call.
 */
package com.belmemex.workplace.services.im.transport;

import com.belmemex.p2ptl.querypipe.Util;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class TransferObject implements ITransferObject {
    private static final long serialVersionUID = -7226006673462712714L;
    private static final Logger log             = Logger
                                                        .getLogger(TransferObject.class);
    private byte[]            transferObject;
    private IVersionable      version;

    private String            originator;
    private String            destination;

    @Override
    public Object getTransferObject() {
        return unpack();
    }

    @Override
    public IVersionable getVersion() {
        return version;
    }

    @Override
    public void setTransferObject(Serializable transferObject) {
        pack(transferObject);
    }

    @Override
    public void setVersion(IVersionable version) {
        this.version = version;
    }

    /**
     * A serialization failure is turned into IllegalArgumentException; TransferObjectProcessor
     * catches it and skips that outgoing message.
     */
    private void pack(Serializable object) {
        try {
            transferObject = Util.serialize(object);
        } catch (Exception e) {
            log.debug("can't pack object", e);
            throw new IllegalArgumentException("can't pack object", e);
        }
    }

    /**
     * Returns null when no payload was set or when deserialization fails; failures are logged only
     * at debug level, so callers must treat null as an unreadable payload.
     */
    private Object unpack() {
        if (transferObject == null) {
            return null;
        }
        Object result = null;
        try {
            result = Util.deserialize(transferObject);
        } catch (Exception e) {
            log.debug("can't unpack object", e);
        }
        return result;
    }

    @Override
    public String getDestination() {
        return destination;
    }

    @Override
    public String getOriginator() {
        return originator;
    }

    @Override
    public void setDestination(String destination) {
        this.destination = destination;
    }

    @Override
    public void setOriginator(String originator) {
        this.originator = originator;
    }
}
