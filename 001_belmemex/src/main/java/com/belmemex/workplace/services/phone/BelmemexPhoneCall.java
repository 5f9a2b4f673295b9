/*
 * Describes one requested phone call: a type code, the participant to dial, and whether the
 * balance should be checked before dialing.
 */
package com.belmemex.workplace.services.phone;

public class BelmemexPhoneCall {

	public static final int DIRECT = 1;
	public static final int DIAL_OUT = 2;
	
	private int type;
	
	private String participant;

	/**
	 * Defaults to true, but both constructor paths overwrite it with the caller's value.
	 */
	private boolean needCheckBalance = true;

	public BelmemexPhoneCall(int type, String participant, boolean needCheckBalance) {
		this.type = type;
		this.participant = participant;
		this.needCheckBalance = needCheckBalance;
	}
	
	public int getType() {
		return type;
	}

	public String getParticipant() {
		return participant;
	}
	
	public boolean isNeedCheckBalance() {
		return needCheckBalance;
	}

}
