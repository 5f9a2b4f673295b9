/*
 * Carries a list of objects and builds a localized message from the resource bundle. The message
 * has a head line, one line per object with its class caption and string form, then a blank line
 * and a tip.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.objectmanager.IObject;

import java.util.List;
import java.util.ResourceBundle;

public class DamagedObjectsException extends Exception
{
	private static final long serialVersionUID = -1187172602025429662L;
	private static ResourceBundle bundle = ResourceBundle.getBundle(
			"com.belmemex.objectmanager.ojb.DamagedObjectsException");

	private List<IObject> objects; 

	public DamagedObjectsException(List<IObject> objects)
	{
		this.objects = objects;
	}

	@Override
	public String getMessage()
	{
		StringBuilder sb = new StringBuilder(bundle.getString("message.head") + '\n');

		// A null list yields only the head and the tip.
		if(objects != null)
		{
			for(IObject object: objects)
			{
				sb.append(object.getClassDescriptor().getCaption()).
				   append(' ').
				   append(object.toString()).
				   append('\n');
			}
		}

		sb.append('\n').append(bundle.getString("message.tip"));

		return sb.toString();
	}
}
