/*
 * Converts ObjectId values to their string form for SQL and parses strings back into ObjectId;
 * other values pass through unchanged on the way out.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.repository.ObjectId;

import org.apache.ojb.broker.accesslayer.conversions.ConversionException;
import org.apache.ojb.broker.accesslayer.conversions.FieldConversion;

public class ObjectId2StringFieldConversion implements FieldConversion
{
	@Override
	public Object javaToSql(Object aObject) throws ConversionException
	{
		if (aObject instanceof ObjectId)
		{
            return aObject.toString();
		}
		return aObject;
	}

	@Override
	public Object sqlToJava(Object aObject) throws ConversionException
	{
        // Anything other than a String, including null, reads back as null.
        if (aObject instanceof String)
        {
            return ObjectId.fromString((String)aObject);
        }
        return null;
	}

}
