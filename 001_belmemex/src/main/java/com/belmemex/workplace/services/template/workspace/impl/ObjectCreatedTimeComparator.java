/*
 * Orders objects by creation time when both are AObject instances, otherwise by the string form of
 * their ids, so id 10 sorts before id 9.
 */
package com.belmemex.workplace.services.template.workspace.impl;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IObject;

import java.util.Comparator;

public class ObjectCreatedTimeComparator implements Comparator<IObject> {
	public int compare(IObject object1, IObject object2) {
		
		if (object1 instanceof AObject && object2 instanceof AObject)
			return ((AObject)object1).getCreationTime().compareTo(
					((AObject)object2).getCreationTime());
		return object1.getId().toString().compareTo(object2.getId().toString());
	}

}
