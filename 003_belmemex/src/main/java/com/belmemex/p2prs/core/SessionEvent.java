/*
 * Passes the session and, where known, the object being transferred to SessionListener callbacks.
 */
package com.belmemex.p2prs.core;

public class SessionEvent
{
	private CoreSession session = null;
	private TransferObject object = null;

	public SessionEvent(CoreSession coreSession, TransferObject transferObject)
	{
		session = coreSession;
		object = transferObject;
	}

	public TransferObject getTransferObject()
	{
		return object;
	}

	public CoreSession getSession()
	{
		return session;
	}
}
