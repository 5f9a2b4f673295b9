/*
 * Keeps one TaskAssignListener for each dynamic space. start() subscribes this object to space
 * lifecycle events and creates a listener for every space that already exists. processCreate then
 * adds a listener for each new space, and processDelete unregisters and drops the listener of a
 * deleted space. stop() unregisters every listener. Close and update events are ignored.
 */
package com.belmemex.workplace.services.notification.task;

import com.belmemex.workplace.services.DSLifecycleEvent;
import com.belmemex.workplace.services.IDSLifecycleListener;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TaskListenerRegistrator implements IDSLifecycleListener{
	
	private static TaskListenerRegistrator instance;
	private Set<TaskAssignListener> listeners;
	
	private TaskListenerRegistrator(){
		listeners = new HashSet<TaskAssignListener>();
	}
	
	/**
	 * Created on the first call and returned unchanged afterwards.
	 */
	public static TaskListenerRegistrator getInstance() {
		if(instance == null) {
			instance = new TaskListenerRegistrator();
		}
		return instance;
	}
	
	
	public void start() {
		// Subscribes before listing the existing spaces, then wraps each listed adapter in its own
		// listener.
		SpacesService.getInstance().addDSLifecycleListener(this);
		Iterator iterator = SpacesService.getInstance().getAllDynamicSpaces().iterator();
		while (iterator.hasNext()) {
			listeners.add(new TaskAssignListener((IDynamicSpaceAdapter) iterator.next()));
		}
	}
	
	public void stop() {
		for (TaskAssignListener listener : listeners) {
			// Unregisters each listener but leaves it in the set.
			listener.unreg();
		}
	}

	@Override
	public void processClose(DSLifecycleEvent doroEvent) {
	}

	@Override
	public void processCreate(DSLifecycleEvent doroEvent) {
		IDynamicSpaceAdapter dsAdapter = doroEvent.getDSAdapter();
		listeners.add(new TaskAssignListener(dsAdapter));
	}

	/**
	 * Spaces are compared by dynamic space id; only the first matching listener is unregistered,
	 * and it is removed from the set.
	 */
	@Override
	public void processDelete(DSLifecycleEvent doroEvent) {
		IDynamicSpaceAdapter dsAdapterToDelete = doroEvent.getDSAdapter();
		for (Iterator<TaskAssignListener> it = listeners.iterator(); it.hasNext();) {
			TaskAssignListener listener = it.next();
			if(dsAdapterToDelete.getDynamicSpace().getId().equals(listener.getDsAdapter().getDynamicSpace().getId())) {
				listener.unreg();
				it.remove();
				break;
			}
		}
	}

	@Override
	public void processUpdate(DSLifecycleEvent doroEvent) {
	}

}
