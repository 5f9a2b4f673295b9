/*
 * Base for factories that build a cloner for a given source object and target connection.
 */
package com.belmemex.workplace.services.template.workspace.impl;

import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.services.template.workspace.IObjectCloner;

public abstract class AbstractObjectClonerFactory {
	
	public abstract IObjectCloner getCloner(IObject srcObject, IConnection connection)
		;

}
