/*
 * Holds the rows of a report query in memory and exposes them as an iterator whose current row can
 * be read by column name. The constructor drains the source iterator, so the rows survive after
 * the producing broker is released. It also maps each column name to its position.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.objectmanager.DatasetIterator;
import com.belmemex.objectmanager.OmRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class Dataset implements DatasetIterator
{
	private Iterator iterator;
	private Object[] row;
	private Map columns = new HashMap();


	Dataset(Iterator iterator, String[] columns)
	{
		this.iterator = iterator;
		
		Collection dataset = new ArrayList();

		while(iterator.hasNext())
		{
			Object row = iterator.next();
			
			dataset.add(row);
		}
		
		this.iterator = dataset.iterator();

		for(int i = 0; i < columns.length; i++)
		{
			this.columns.put(columns[i], new Integer(i));
		}
	}
	
	
	public Object getValue(String columnId)
	{
		if(!columns.containsKey(columnId))
		{
			throw new OmRuntimeException("Column \"" + columnId + "\" not found");
		}

		Object value = null;

		// Before the first next() there is no row, and every known column reads as null.
		if(row != null)
		{
			value = row[((Integer)columns.get(columnId)).intValue()];
			
			// A column named id, in any letter case, is run through
			// ObjectId2StringFieldConversion.sqlToJava before being returned.
			if(columnId.equalsIgnoreCase("id"))
			{
				value = new ObjectId2StringFieldConversion().sqlToJava(value);
			}
		}

		return value;
	}


	public void remove()
	{
		throw new OmRuntimeException("Only reading is possible");
	}


	public boolean hasNext()
	{
		return iterator.hasNext();
	}


	public Object next()
	{
		// Remembers the row for getValue; rows must be Object arrays or the cast fails.
		return (row = (Object[]) iterator.next());
	}
}
