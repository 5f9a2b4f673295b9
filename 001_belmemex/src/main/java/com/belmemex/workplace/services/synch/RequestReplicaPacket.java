/*
 * Serializable request from an asking peer and account for one object in a workspace. The
 * constructor fixes the workspace and asker ids, while objectId can still be replaced through
 * setObjectId.
 */
package com.belmemex.workplace.services.synch;

import com.belmemex.repository.ObjectId;

import java.io.Serializable;

public class RequestReplicaPacket implements Serializable {

	private static final long serialVersionUID = -8043167028911339087L;		
	
	private String mAskerPeerId = null;
	
	private String mAskerAccountId = null;	

	private String mWorkspaceId = null;
	
	/**
	 * The only field that can change after construction.
	 */
	private ObjectId objectId = null;
		
	RequestReplicaPacket( String workspaceid, String askerpeerid, String askeraccountid, ObjectId objectId )
	{				
		mWorkspaceId = workspaceid;
		mAskerPeerId = askerpeerid;
		mAskerAccountId = askeraccountid;
		this.objectId = objectId;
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
	
	public ObjectId getObjectId() {
		return objectId;
	}

	public void setObjectId(ObjectId objectId) {
		this.objectId = objectId;
	}
}
