/*
 * Declares operations to create a BObject from a class descriptor and to link, remove or delete
 * objects.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.models.base.BObject;
import com.belmemex.repository.runtime.IClassDescriptor;

public interface IContentModifier 
{
	public BObject newObject(IClassDescriptor classDescriptor);
	public void linkObject(BObject object);
	public void removeObject(BObject object);
	public void deleteObject(BObject object);
}
