/*
 * Keeps a list of IObjectAction classes per class descriptor and creates fresh instances of them
 * on request.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.ui.actions.IObjectAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for action distribution
 * 
 */
public class ActionDistributor {

	private static final Log log = LogService.getLog(ActionDistributor.class);

	/**
	 * Maps each class descriptor to a List of Class objects in registration order; registering the
	 * same class twice keeps both entries.
	 */
	private Map additionalActions = new HashMap();

	/**
	 * Add action delegate for class
	 * 
	 * @param classDescriptor
	 *            IClassDescriptor
	 * @param clazz
	 *            class of the Action delegate
	 */
	public void addActionDelegate(IClassDescriptor classDescriptor, Class clazz) {
		List list = null;
		if (additionalActions.containsKey(classDescriptor)) {
			list = (List) additionalActions.get(classDescriptor);
		}
		if (list == null) {
			list = new ArrayList();
		}
		// Classes that are not IObjectAction are ignored, and a descriptor that never receives a
		// valid class gets no entry.
		if (IObjectAction.class.isAssignableFrom(clazz)) {
			list.add(clazz);
			additionalActions.put(classDescriptor, list);
		}
	}

	public IObjectAction[] getActions(IClassDescriptor classDescriptor) {
		// Returns null for an unregistered descriptor. Each call builds new instances, and a class
		// whose no-argument construction fails is logged and leaves its array slot null.
		IObjectAction[] actions = null;
		if (additionalActions.containsKey(classDescriptor)) {
			List list = (List) additionalActions.get(classDescriptor);
			actions = new IObjectAction[list.size()];
			for (int i = 0; i < list.size(); i++) {
				Class clazz = (Class) list.get(i);
				try {
					actions[i] = (IObjectAction) clazz.newInstance();
				} catch (Exception e) {
					log.error("getActions()", e);
				}
			}

		}
		return actions;
	}
}
