package com.belmemex.workplace.ui.event;

import com.belmemex.models.base.AObject;
import com.belmemex.workplace.services.DSLifecycleEvent;

/**
 * Abstract service that listens to all object changes for all connected
 * dynamic spaces.
 *
 */
public abstract class DefaultObjectChangeListenerRegistrationService extends
		AbstractObjectChangeListenerRegistrationService
{

	@Override
	protected String getClassDescriptorFullName()
	{
		// Returns the AObject class name. getClassDescriptor stays abstract for subclasses.
		return AObject.class.getCanonicalName();
	}

	/**
	 * Updating or closing a space leaves the listener registrations unchanged.
	 */
	public void processUpdate(DSLifecycleEvent action)
	{
	    // Do nothing by default
	}

	public void processClose(DSLifecycleEvent action)
	{
	    // Do nothing by default
	}
}
