/*
 * Gives access to a progress monitor and reports work units done on it.
 */
package com.belmemex.workplace.services.template.workspace.impl;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IProgressMonitorHolder {
	public void updateMonitor(int worked);
	public IProgressMonitor getMonitor();

}
