/*
 * Lists the full names of all repository classes on a connection except seven user, rights, space,
 * sequence and base classes, so those are not copied when a space is duplicated.
 */
package com.belmemex.workplace.services.template.workspace.impl;

import com.belmemex.models.base.AObject;
import com.belmemex.models.base.BObject;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Sequence;
import com.belmemex.models.base.User;
import com.belmemex.models.base.UserGroup;
import com.belmemex.models.base.UserRight;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.template.workspace.IClassListProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WorkspaceObjectsCopyClassProvider implements IClassListProvider {
	
	public WorkspaceObjectsCopyClassProvider(IConnection connection){
		super();
		this.connection = connection;
	}
	
	public List<String> getClassList() {
		// Returns null, not an empty list, when there is no connection.
		if (connection == null)
			return null;
		List<String> ret = new ArrayList<String> ();
		IClassDescriptor [] classes = connection.
			getRepositoryDescriptor().getClasses();
		String fullClassName;
		for (IClassDescriptor cd : classes){
			fullClassName = cd.getFullName();
			// Names are compared exactly, so a descriptor's full name must equal the canonical
			// Java class name for it to be excluded.
			if (!excludeSet.contains(fullClassName))
				ret.add(fullClassName);
		}
		return ret;
	}

	
	IConnection connection;
	/**
	 * Built once in the static block and shared by all instances.
	 */
	static Set<String> excludeSet;
	static {
		excludeSet = new HashSet<String>();
		excludeSet.add(User.class.getCanonicalName());
		excludeSet.add(UserGroup.class.getCanonicalName());
		excludeSet.add(UserRight.class.getCanonicalName());
		excludeSet.add(DynamicSpace.class.getCanonicalName());
		excludeSet.add(Sequence.class.getCanonicalName());
		excludeSet.add(BObject.class.getCanonicalName());
		excludeSet.add(AObject.class.getCanonicalName());
		
	}

}
