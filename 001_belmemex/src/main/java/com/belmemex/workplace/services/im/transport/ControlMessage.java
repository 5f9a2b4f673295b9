/*
 * Base for transfer messages. It holds originator and destination GUIDs and peer ids, and sets the
 * type to Control; subclasses set the priority, type and sequence fields inherited from
 * PriorityComparable.
 */
package com.belmemex.workplace.services.im.transport;

public abstract class ControlMessage extends PriorityComparable implements ITransferMessage {

    protected String originatorGUID;
    protected String destinationGUID;
    /**
     * transient, so Java serialization skips the destination peer id and a deserialized copy holds
     * null, unlike originatorPeerId.
     */
    protected transient String destinationPeerId;
    protected String originatorPeerId;

    /**
     * Returned by getVersion for every control message that does not override it.
     */
    public static final short NON_DEFINED = -1;
    
    /**
     * Subclasses use these levels: InstantMessage takes PRIORITY_HIGH and ConfirmationMessage
     * PRIORITY_MIDDLE.
     */
    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_MIDDLE = 10;
    public static final int PRIORITY_HIGH = 20;
    public static final int PRIORITY_REALTIME = 100;
    
    protected ControlMessage() {
    	super();
    	type = MessageType.Control;
    }
    
    /**
     * Arguments come destination first, then originator.
     */
    protected ControlMessage(String destinationGUID, String originatorGUID) {
        this.originatorGUID = originatorGUID;
        this.destinationGUID = destinationGUID;
        type = MessageType.Control;
    }

    @Override
    public short getVersion() {
        return NON_DEFINED;
    }

    public void setDestination(String sourceGUID) {
        this.destinationGUID = sourceGUID;
    }

    public void setOriginator(String originatorGUID) {
        this.originatorGUID = originatorGUID;
    }


    @Override
    public String getDestination() {
        return this.destinationGUID;
    }

    @Override
    public String getOriginator() {
        return this.originatorGUID;
    }

    public String getDestinationPeerId() {
        return destinationPeerId;
    }

    public void setDestinationPeerId(String destinationPeerId) {
        this.destinationPeerId = destinationPeerId;
    }

    public String getOriginatorPeerId() {
        return originatorPeerId;
    }

    public void setOriginatorPeerId(String originatorPeerId) {
        this.originatorPeerId = originatorPeerId;
    }
}
