package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.models.base.BObject;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Distributor for action delegates
 *
 */
public class ActionDelegateDistributor {
	
	private static final Log log = LogService.getLog(ActionDelegateDistributor.class);

	/**
	 * Each map is keyed by IClassDescriptor and holds delegate classes, not instances.
	 */
	private Map deleteActions = new HashMap();
	private Map newActions = new HashMap();
	private Map openActions = new HashMap();
	private IRepositoryDescriptor repository;
	
	/**
	 * Construct new ActionDelegatDistributor
	 * @param repository IRepositoryDescriptor
	 */
	public ActionDelegateDistributor(IRepositoryDescriptor repository) {
		super();
		this.repository = repository;
		initDefaultActions();
	}

	/**
	 * set delete action delegate for class
	 * @param classDescriptor IClassDescriptor
	 * @param clazz class of the Action delegate
	 */
	public void setDeleteActionDelegate(IClassDescriptor classDescriptor, Class clazz) {
		// Classes not implementing IObjectActionDelegate are dropped silently; a later
		// registration for the same descriptor replaces the earlier one, including the BObject
		// default.
		if (IObjectActionDelegate.class.isAssignableFrom(clazz)) {
			deleteActions.put(classDescriptor, clazz);
		}

	}

	/**
	 * set new action delegate for class
	 * @param classDescriptor IClassDescriptor
	 * @param clazz class of the Action delegate
	 */
	public void setNewActionDelegate(IClassDescriptor classDescriptor, Class clazz) {
		if (IObjectActionDelegate.class.isAssignableFrom(clazz)) {
			newActions.put(classDescriptor, clazz);
		}

	}

	/**
	 * set open action delegate for class
	 * @param classDescriptor IClassDescriptor
	 * @param clazz class of the Action delegate
	 */
	public void setOpenActionDelegate(IClassDescriptor classDescriptor, Class clazz) {
		if (IObjectActionDelegate.class.isAssignableFrom(clazz)) {
			openActions.put(classDescriptor, clazz);
		}

	}

	/**
	 * returns delete action delegate for class or null if not found
	 * @param classDescriptor IClassDescriptor
	 * @return delete action delegate for class or null if not found
	 */
	public IObjectActionDelegate getDeleteActionDelegateInstance(IClassDescriptor classDescriptor) {
		return getActionDelegateInstance(deleteActions, classDescriptor);
	}
	
	/**
	 * returns new action delegate for class or null if not found
	 * @param classDescriptor IClassDescriptor
	 * @return new action delegate for class or null if not found
	 */
	public IObjectActionDelegate getNewActionDelegateInstance(IClassDescriptor classDescriptor) {
		return getActionDelegateInstance(newActions, classDescriptor);
	}
	
	/**
	 * returns open action delegate for class or null if not found
	 * @param classDescriptor IClassDescriptor
	 * @return open action delegate for class or null if not found
	 */
	public IObjectActionDelegate getOpenActionDelegateInstance(IClassDescriptor classDescriptor) {
		return getActionDelegateInstance(openActions, classDescriptor);
	}
	
	private IObjectActionDelegate getActionDelegateInstance(Map actions, IClassDescriptor classDescriptor) {

		// How classDescriptor is matched against the map keys is left to the repository.
		Class clazz = (Class)repository.findObjectByClassDescriptor(actions, classDescriptor);
		
		try {
            if (clazz != null) {
				// A new delegate is created on every call; a class without an accessible no-arg
				// constructor is logged and yields null.
				IObjectActionDelegate actionDelegate = (IObjectActionDelegate)clazz.newInstance();
				// The default new-object delegate is registered only under BObject, so it learns
				// the requested class here.
				if (actionDelegate instanceof DefaultNewObjectDelegate) {
					((DefaultNewObjectDelegate)actionDelegate).setClassDescriptor(classDescriptor);
				} 
				return actionDelegate;
			} else {
				return null;
			}
		} catch (Exception e) {
			log.error("getAction()", e);
			return null;

		}		
	}

	/**
	 * Runs from the constructor, so setters called afterwards override these BObject defaults.
	 */
	private void initDefaultActions() {

		IClassDescriptor bObjectClassDescriptor = repository.getClassDescriptor(BObject.class);

		newActions.put(bObjectClassDescriptor, DefaultNewObjectDelegate.class);
		openActions.put(bObjectClassDescriptor, DefaultOpenObjectDelegat.class);
		deleteActions.put(bObjectClassDescriptor, DefaultDeleteObjectDelegat.class);
	}

}
