/*
 * Base for Runnable tasks that act on one IObject, held in a protected field for subclasses.
 */
package com.belmemex.workplace.ui.objectnavigator;

import com.belmemex.objectmanager.IObject;

/**
 * Runnable for IObject	
 *
 */
public abstract class IObjectRunnable implements Runnable {
	
    protected IObject object;

	public IObjectRunnable(IObject object) {
		this.object = object;
	}

}
