/*
 * Kinds of invitation, each mapped to a distinct one-letter identifier returned by
 * getStringIdentifier.
 */
package com.belmemex.workplace.services.im.bl.impl;

public enum InviteType {
	BELMEMEX("C"),
	EMAIL("E"),
	SOCIAL_NETWORK("S");
	
	private String stringIdentifier;
	
	private InviteType(String stringIdentifier){
		this.stringIdentifier = stringIdentifier;
	}
	
	public String getStringIdentifier() {
		return stringIdentifier;
	}
}
