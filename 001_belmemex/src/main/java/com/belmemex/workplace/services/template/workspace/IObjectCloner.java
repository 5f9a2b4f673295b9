/*
 * Single-method source of a cloned IObject.
 */
package com.belmemex.workplace.services.template.workspace;

import com.belmemex.objectmanager.IObject;

public interface IObjectCloner
{

	public IObject getClonedObject();

}
