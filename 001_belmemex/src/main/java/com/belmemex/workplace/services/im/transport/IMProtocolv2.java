package com.belmemex.workplace.services.im.transport;

public class IMProtocolv2 extends IMProtocolv1 {

	public IMProtocolv2() {
		super((short) 2);
	}

	@Override
	public boolean processMessage(ControlMessage message) {
		if (!super.processMessage(message)) {
			// messages unknown to version 1 are accepted as well
		}
		return true;
	}

}
