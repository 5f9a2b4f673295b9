/*
 * Iterates query results as connection objects. The constructor copies all value objects from the
 * source iterator into a list, and next wraps each one through OjbObject.wrapValueObject only when
 * it is returned.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.runtime.IClassDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The Class IoIterator represents the Ojb based implementation of an object manager iterator
 */
class IoIterator implements Iterator
{
	private IConnection connection;
	private Iterator ivoIterator;
	private IClassDescriptor classDesc;


	public IoIterator(IConnection connection, IClassDescriptor classDesc, Iterator iterator)
	{
		this.connection = connection;
		this.classDesc = classDesc;
		this.ivoIterator = iterator;
		
		Collection tmp = new ArrayList();

		// Draining here lets callers release the broker behind the source iterator right after
		// construction.
		while(iterator.hasNext())
		{
			Object obj = iterator.next();
			tmp.add(obj);
		}

		this.ivoIterator = tmp.iterator();
	}


	/**
	 * remove does nothing, and the underlying list is not changed.
	 */
	public void remove()
	{
		// not implemented
	}


	public boolean hasNext()
	{
		return ivoIterator.hasNext();
	}


	public Object next()
	{
		Object vo = ivoIterator.next();

		return OjbObject.wrapValueObject(connection, vo);
	}
}
