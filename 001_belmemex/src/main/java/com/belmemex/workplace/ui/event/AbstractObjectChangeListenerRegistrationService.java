/*
 * Keeps a set of object change listeners attached to the connection of every open dynamic space.
 * Once start registers this service with SpacesService for lifecycle events, addListener attaches
 * a listener to each current connection for the class descriptor that the subclass supplies.
 * processCreate then attaches all known listeners to each newly created space. removeListener,
 * processDelete and stop detach them again, and every one of these operations except start does
 * nothing until start has been called.
 */
package com.belmemex.workplace.ui.event;

import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObjectChangeListener;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.workplace.services.DSLifecycleEvent;
import com.belmemex.workplace.services.IDSLifecycleListener;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * <p> Abstract service to register object change listeners
 *
 */
public abstract class AbstractObjectChangeListenerRegistrationService implements
		IObjectChangeListenerRegistrationService, IDSLifecycleListener
{
	Set<IObjectChangeListener> listeners;
	private boolean started;

	public AbstractObjectChangeListenerRegistrationService()
	{
		// Wrapped as a synchronized set; the loops below iterate over toArray snapshots rather
		// than over the live set.
		listeners = Collections.synchronizedSet(new HashSet<IObjectChangeListener>());
		started = false;
	}

	@Override
	public void start()
	{
		if (started)
		{
			return;
		}

		SpacesService.getInstance().addDSLifecycleListener(this);
		started = true;

	}

	@Override
	public void addListener(IObjectChangeListener listener)
	{
		// Before start, a listener is neither attached nor remembered, so it will not be added
		// later when spaces are created.
		if (!started)
		{
			return;
		}

		for (IDynamicSpaceAdapter adapter : SpacesService.getInstance().getAllDynamicSpaces())
		{
			IClassDescriptor classDescriptor = getClassDescriptor(adapter.getConnection());
			// Spaces whose connection yields no descriptor are skipped, yet the listener is still
			// stored, and each later processCreate tries again for the new space.
			if (classDescriptor != null)
			{
				adapter.getConnection().addObjectChangeListener(classDescriptor, listener);
			}
		}

		listeners.add(listener);
	}

	@Override
	public void removeListener(IObjectChangeListener listener)
	{
		if (!started)
		{
			return;
		}

		for (IDynamicSpaceAdapter adapter : SpacesService.getInstance().getAllDynamicSpaces())
		{
			// Removal needs no descriptor, so it is attempted on every connection.
			adapter.getConnection().removeObjectChangeListener(listener);
		}

		listeners.remove(listener);
	}

	@Override
	public void stop()
	{
		if (!started)
		{
			return;
		}

		SpacesService.getInstance().removeDSLifecycleListener(this);
		for (IDynamicSpaceAdapter adapter : SpacesService.getInstance().getAllDynamicSpaces())
		{
			for (IObjectChangeListener listener : listeners.toArray(new IObjectChangeListener[0]))
			{
				adapter.getConnection().removeObjectChangeListener(listener);
			}
		}

		listeners.clear();
		started = false;
	}

	@Override
	public void processCreate(DSLifecycleEvent action)
	{
		if (!started)
		{
			return;
		}

		IDynamicSpaceAdapter dsAdapter = action.getDSAdapter();

		IClassDescriptor classDescriptor = getClassDescriptor(dsAdapter.getConnection());

		if (classDescriptor != null)
		{
			for (IObjectChangeListener listener : listeners.toArray(new IObjectChangeListener[0]))
			{
				dsAdapter.getConnection().addObjectChangeListener(classDescriptor, listener);
			}
		}
	}

	@Override
	public void processDelete(DSLifecycleEvent action)
	{
		if (!started)
		{
			return;
		}

		IDynamicSpaceAdapter dsAdapter = action.getDSAdapter();
		for (IObjectChangeListener listener : listeners.toArray(new IObjectChangeListener[0]))
		{
			dsAdapter.getConnection().removeObjectChangeListener(listener);
		}
	}

	protected abstract String getClassDescriptorFullName();

	protected abstract IClassDescriptor getClassDescriptor(IConnection conn);

}
