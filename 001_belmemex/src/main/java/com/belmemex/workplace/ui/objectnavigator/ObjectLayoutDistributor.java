/*
 * Maps repository class descriptors to layout classes for details panes and builds a new layout on
 * request. The map is static, so all distributors share it. Each constructor registers
 * BaseMasterObjectLayout for its repository's BObject descriptor, and the repository chooses which
 * entry matches a requested descriptor.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.models.base.BObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Object layouts distributor manages the special layouts for objects to be used
 * in details panes
 * 
 */
public class ObjectLayoutDistributor {
	private static final Log log = LogService.getLog(ObjectLayoutDistributor.class);
	private static Map<IClassDescriptor, Class> masterObjectLayouts = new HashMap<IClassDescriptor, Class>();
	private IRepositoryDescriptor repository;

	public ObjectLayoutDistributor(IRepositoryDescriptor repository) {
		this.repository = repository;
		setMasterObjectLayout(repository.getClassDescriptor(BObject.class), BaseMasterObjectLayout.class);
	}

	/**
	 * Classes outside the BaseMasterObjectLayout hierarchy are dropped without notice; registering
	 * a descriptor again replaces its class.
	 */
	public void setMasterObjectLayout(IClassDescriptor classDescriptor, Class masterObjectLayout) {
		if (BaseMasterObjectLayout.class.isAssignableFrom(masterObjectLayout)) {
			masterObjectLayouts.put(classDescriptor, masterObjectLayout);
		}
	}

	public BaseMasterObjectLayout getMasterObjectLayout(IClassDescriptor classDescriptor) {
		Class masterObjectLayoutClass = (Class) repository.findObjectByClassDescriptor(masterObjectLayouts,
				classDescriptor);
		try {
			if (masterObjectLayoutClass == null) {
				return null;
			} else {
				// Each call creates a fresh instance through the no-argument constructor; a
				// failure is logged and yields null, the same result as a missing registration.
				return (BaseMasterObjectLayout) masterObjectLayoutClass.newInstance();
			}
		} catch (Exception e) {
			log.error("getMasterObjectLayout()", e);
			return null;
		}
	}
}
