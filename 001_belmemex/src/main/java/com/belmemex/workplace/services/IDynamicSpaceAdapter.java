package com.belmemex.workplace.services;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.Folder;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.p2prs.progress.IProgressRoutine;

import org.eclipse.ui.IEditorInput;

/**
 * Interface that represents dynamic space in more valuable way compared to
 * dynamics space model description
 */
public interface IDynamicSpaceAdapter extends IEditorInput {
	
	/**
	 * Returns global space adaper that owns this dynamic space
	 * 
	 * @return global space adapter
	 */
	IGlobalSpaceAdapter getGlobalSpaceAdapter();
	
	/**
	 * Returns connection to a dynamic space associated with this dynamic space
	 * adapter
	 * 
	 * @return connection
	 */
	IConnection getConnection();

	/**
	 * Returns underlying dynamic space description object
	 * 
	 * @return dynamic space
	 */
	DynamicSpace getDynamicSpace();

	
	/**
	 * Returns is this dynamic space adapted active.
	 * 
	 * @return flag if dynamic space is active
	 */
	boolean isActive();

	
	/**
	 * @return true if activation was successful
	 */
	boolean activate();

	
	/**
	 * Deactivate this dynamic space adapter
	 */
	void passivate();
	
	/**
	 * Releases all resources associated with this dynamic space adapter
	 */
	void close();
	
	/**
	 * Takes the routines for outgoing and incoming progress, in that order. GSAdapter checks
	 * isActive after activate rather than the returned flag.
	 */
	void setProgressRoutines(IProgressRoutine sendProgress, IProgressRoutine receiveProgress);
	
	Folder getRootFolder();
	
	Folder getConflictBin();
	
	/**
	 * Checks whether the dynamic space is open
	 */
	boolean isDynamicSpaceOpen();
	
}
