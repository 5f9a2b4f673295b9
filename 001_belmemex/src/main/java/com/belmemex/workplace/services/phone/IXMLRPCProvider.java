package com.belmemex.workplace.services.phone;

/**
 * Operations on the phone's XML-RPC interface. Each call reports its outcome as a
 * CPInteractionResult.
 */
public interface IXMLRPCProvider {
	
	/* request the balance */
	public CPInteractionResult getBalance();
	
	/* login */
	public CPInteractionResult login(String remote_addr, String password);
	
	/* logout */
	public CPInteractionResult logout();
	
	/* Cofmmand to initialize outgoing call */
	public CPInteractionResult makeCall(String number);
	
	/* Cofmmand to make conference call */
	public CPInteractionResult makeConference(String[] conferenceNumber);
	
	public boolean isLogin();
}
