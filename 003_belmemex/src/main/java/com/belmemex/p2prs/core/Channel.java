/*
 * Holds the queue of TransferObjects waiting on one typed connection to a peer, together with the
 * CoreSession that serves it. Senders append payloads; the session reads the head with
 * nextTransferObject and removes it itself once it has been handled, so an object stays queued
 * until removed.
 */
package com.belmemex.p2prs.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Channel
{
	private CoreSession session = null;
	private int channelTyp = 0;
	private List transferObjects = Collections.synchronizedList(new ArrayList());

	public Channel(CoreSession coreSession, int channelTyp)
	{
		session = coreSession;
		this.channelTyp = channelTyp;
	}

	public int getChannelTyp()
	{
		return channelTyp;
	}

	public CoreSession getSession()
	{
		return session;
	}

	public void addTransferObject(Serializable object)
	{
		synchronized (transferObjects)
		{
			transferObjects.add(new TransferObject(object));
		}
	}

	/**
	 * Finds a queued object by key, or appends a new one if none matches. Objects made from a
	 * payload have a null key and never match; a null key also never matches, so calling this with
	 * null appends a new entry every time.
	 */
	public TransferObject addTransferObject(String key)
	{
		TransferObject obj = null;
		synchronized (transferObjects)
		{
			Iterator it = transferObjects.iterator();
			TransferObject transfer = null;
			while (it.hasNext())
			{
				transfer = (TransferObject) it.next();
				if (transfer.getKey() != null && transfer.getKey().equals(key))
				{
					obj = transfer;
					break;
				}
			}

			if (obj == null)
			{
				obj = new TransferObject(key);
				transferObjects.add(obj);
			}
		}
		return obj;
	}

	public void removeTransferObject(TransferObject object)
	{
		synchronized (transferObjects)
		{
			transferObjects.remove(object);
		}
	}

	/**
	 * Only looks at the head and does not remove it, so repeated calls return the same object
	 * until removeTransferObject is called. Returns null when the queue is empty.
	 */
	public TransferObject nextTransferObject()
	{
		TransferObject object = null;
		synchronized (transferObjects)
		{
			if (transferObjects.size() != 0)
				object = (TransferObject) transferObjects.get(0);
		}
		return object;
	}
}
