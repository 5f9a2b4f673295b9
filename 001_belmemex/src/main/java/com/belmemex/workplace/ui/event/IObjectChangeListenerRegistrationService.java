/*
 * Declares start and stop plus adding or removing `IObjectChangeListener` instances.
 */
package com.belmemex.workplace.ui.event;

import com.belmemex.objectmanager.IObjectChangeListener;

public interface IObjectChangeListenerRegistrationService {

	public void start();

	public void addListener(IObjectChangeListener listener);

	public void removeListener(IObjectChangeListener listener);

	public void stop();
}
