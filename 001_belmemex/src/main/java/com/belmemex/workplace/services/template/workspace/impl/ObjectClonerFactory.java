/*
 * Builds a fresh DefaultObjectCloner for each request and keeps no state between calls, so every
 * source is cloned attribute by attribute.
 */
package com.belmemex.workplace.services.template.workspace.impl;

import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.services.template.workspace.IReusableObjectCloner;

public class ObjectClonerFactory extends AbstractObjectClonerFactory {

	
	public IReusableObjectCloner getCloner(IObject srcObject,
			IConnection connection) {
		return new DefaultObjectCloner(srcObject, connection);

	}
}
