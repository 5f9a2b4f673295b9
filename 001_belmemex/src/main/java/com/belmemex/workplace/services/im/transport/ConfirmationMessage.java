/*
 * Control message that acknowledges one packet; IMProtocolv1 passes its bundle id and packet id to
 * BundleManager.confirmPacket.
 */
package com.belmemex.workplace.services.im.transport;

public class ConfirmationMessage extends ControlMessage {

    private static final long serialVersionUID = 7912336453944156233L;

    /**
     * Matched against an OutgoingBundle's id and the keys of its packet map.
     */
    private String bundle;
    private String packet;

    public ConfirmationMessage(
            String destinationGUID,
            String originatorGUID,
            String bundle,
            String packet)
    {
        super(destinationGUID, originatorGUID);
        this.bundle = bundle;
        this.packet = packet;
        this.priority = PRIORITY_MIDDLE;
        this.type = MessageType.Control;
        // The sequence is the creation time in milliseconds.
        this.sequence = System.currentTimeMillis();
    }

    public String getBundle() {
        return bundle;
    }

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public String getPacket() {
        return packet;
    }

    public void setPacket(String packet) {
        this.packet = packet;
    }

}
