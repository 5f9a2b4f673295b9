/*
 * Serializable request naming a workspace and the asking peer and account; only the
 * package-private constructor sets its values.
 */
package com.belmemex.workplace.services.synch;

import java.io.Serializable;

class AskForListPacket implements Serializable {

	private static final long serialVersionUID = -8043167028911339087L;		
	
	/**
	 * Empty until set by the constructor, and no setter exists.
	 */
	private String mAskerPeerId = null;
	
	private String mAskerAccountId = null;	

	private String mWorkspaceId = null;
		
	AskForListPacket( String workspaceid, String askerpeerid, String askeraccountid )
	{				
		mWorkspaceId = workspaceid;
		mAskerPeerId = askerpeerid;
		mAskerAccountId = askeraccountid;
	}
	
	public String getAskerAccountId()
	{
		return mAskerAccountId;
	}
	
	public String getAskerPeerId()
	{
		return mAskerPeerId;
	}
	
	public String getWorkspaceId()
	{
		return mWorkspaceId;
	}
}
