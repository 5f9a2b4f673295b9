/*
 * Routes incoming control messages to the BundleManager singleton. Packets join incoming bundles,
 * and confirmations remove the acknowledged packets from outgoing bundles.
 */
package com.belmemex.workplace.services.im.transport;

public class IMProtocolv1 implements IIMProtocol {

	private short currentVersion = 1;
	
	public IMProtocolv1() {
		this((short) 1);
	}
	
	/**
	 * Lets a subclass report a different version while reusing this routing.
	 */
	protected IMProtocolv1(short version) {
		this.currentVersion = version;
	}
	
	@Override
	public short getProtocolVersion() {
		return this.currentVersion;
	}

	@Override
	public boolean processMessage(ControlMessage message) {

        if(message instanceof Packet) {
            Packet packet = (Packet) message;
            BundleManager.getInstance().addPacketToIncomingBundle(packet);
            return true;
        } else if(message instanceof ConfirmationMessage) {
            ConfirmationMessage confirmationMessage = (ConfirmationMessage) message;
            BundleManager.getInstance().confirmPacket(confirmationMessage.getBundle(),
                    confirmationMessage.getPacket());
            return true;
        }

        // Any other message type is left unhandled and gives false.
        return false;
	}

}
