/*
 * Single operation that takes an IObject and returns a boolean.
 */
package com.belmemex.workplace.services.template.workspace;

import com.belmemex.objectmanager.IObject;

public interface IObjectRefiner
{

	public boolean refineObject(IObject object);

}
