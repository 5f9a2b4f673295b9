/*
 * Control message carrying one protocol version, which is -1 until setVersion is called;
 * VersionProtocol sends its own version in it and switches the sender's channel when one arrives.
 */
package com.belmemex.workplace.services.im.transport;

public class SupportedVersionsMessage extends ControlMessage {
    private static final long serialVersionUID = 5855186109919271040L;
    private short             version          = -1;

    public SupportedVersionsMessage(String originator, String destination) {
        super(originator, destination);
    }

    public void setVersion(short version) {
        this.version = version;
    }

    @Override
    public short getVersion() {
        return version;
    }

}
