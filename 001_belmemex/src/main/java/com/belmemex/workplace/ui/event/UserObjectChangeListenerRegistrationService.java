/*
 * Specializes the default listener registration service for user objects, giving the User class's
 * canonical name and resolving the descriptor from the connection's repository by class. A single
 * instance is created on the first getInstance call.
 */
package com.belmemex.workplace.ui.event;

import com.belmemex.models.base.User;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.runtime.IClassDescriptor;

public class UserObjectChangeListenerRegistrationService extends DefaultObjectChangeListenerRegistrationService
{
	private static final String classDescriptorFullName = User.class.getCanonicalName();
	/**
	 * Singleton object
	 */
	private static UserObjectChangeListenerRegistrationService instance;
	
	private UserObjectChangeListenerRegistrationService()
	{
	}
	
	public static UserObjectChangeListenerRegistrationService getInstance()
	{
		if (instance == null)
		{
			instance = new UserObjectChangeListenerRegistrationService();
		}
		return instance;
	}
	
	@Override
	protected String getClassDescriptorFullName()
	{
		return classDescriptorFullName;
	}
	
	@Override
	protected IClassDescriptor getClassDescriptor(IConnection connection)
	{
		// The descriptor is looked up by the User class itself rather than by the name string
		// returned above.
		return connection.getRepositoryDescriptor().getClassDescriptor(User.class);
	}

}
