/*
 * Peer detail record that adds a Belmemex name to the inherited data. It is always built as a
 * non-super edge with the JXTA name as peer name.
 */
package com.belmemex.workplace.services.techinfo;

public class PeerTechInfo extends SuperEdgeInfo

{
	private String belmemexName;
	
	public PeerTechInfo(String belmemexName, String jxtaName)
	{
		super(false);
		super.setPeerName(jxtaName);
		this.belmemexName = belmemexName;
	}

	public void setBelmemexName(String belmemexName)
	{
		this.belmemexName = belmemexName;
	}

	public String getBelmemexName()
	{
		return belmemexName;
	}
	
	public String toString()
	{
		// The Belmemex name comes first, followed by the inherited name and id text.
		final String MESSAGE = "BelmemexName: " + belmemexName + "; " + super.toString();
		return MESSAGE;
	}
}
