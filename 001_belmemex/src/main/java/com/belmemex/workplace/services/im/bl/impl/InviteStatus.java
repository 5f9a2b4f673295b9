/*
 * Invitation states, each mapped to a distinct one-letter identifier returned by
 * getStringIdentifier.
 */
package com.belmemex.workplace.services.im.bl.impl;

public enum InviteStatus {
	ACTIVE("A"),
	PENDING("P"),
	DELETED("D");
	
	private String stringIdentifier;
	
	private InviteStatus(String stringIdentifier){
		this.stringIdentifier = stringIdentifier;
	}
	
	public String getStringIdentifier() {
		return stringIdentifier;
	}
}
