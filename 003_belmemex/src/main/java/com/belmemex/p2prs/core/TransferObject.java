/*
 * Wraps a queued item; each constructor sets either the payload or the key, and the other field
 * stays null.
 */
package com.belmemex.p2prs.core;

import java.io.Serializable;

public class TransferObject
{
	private Serializable object = null;
	private String key = null;
	
	public TransferObject(Serializable serializable)
	{
		object = serializable;		
	}

	public TransferObject(String str)
	{
		key = str;
	}
	
	public Serializable getObject()
	{
		return object;
	}
	
	public String getKey()
	{
		return key;
	}
}
