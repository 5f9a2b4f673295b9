/*
 * Ends a running member search once a timeout has passed, as an asynchronous worker. doAsynchron
 * sleeps for the timeout and sleeps again whenever setWaitAgain(true) was called in the meantime.
 * Then, unless setCanceled(true) was called, it marks the dialog as done, asks the search service
 * to stop, and restores the search button. Dialog changes are posted to the SWT display thread,
 * while the wait and the stop request run on the worker.
 */
package com.belmemex.workplace.ui.search;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.workplace.services.notification.NotificationWindow;
import com.belmemex.workplace.services.search.IUISearchResultListener;
import com.belmemex.workplace.services.search.SearchService;
import com.belmemex.workplace.thread.SwtAsynchronWorker;
import com.belmemex.workplace.ui.WorkplacePlugin;

import org.eclipse.ui.PlatformUI;

/**
 * @deprecated
 */
@Deprecated
public class StopSearchTask extends SwtAsynchronWorker{

	/**
	 * Used only to log failed sleeps.
	 */
	private static Log log = LogService.getLog(NotificationWindow.class);
	
	private IUISearchResultListener dialog = null;
	private long timeout = 0;
	/**
	 * Both flags are volatile because other threads set them while the worker is sleeping.
	 */
	private volatile boolean canceled = false;
	private volatile boolean waitAgain = true;
	
	private StopSearchTask() {
	}

	private StopSearchTask(boolean singleShot) {
		super(singleShot);
	}
	
	public StopSearchTask(IUISearchResultListener dialog, long timeout) {
		super(false);
		this.dialog = dialog;
		this.timeout = timeout;
	}
	
	@Override
	public Object doAsynchron() {
		
		// waitAgain starts true, so the loop sleeps at least once. Each time waitAgain is set
		// during a sleep, the wait grows by one more full timeout, for example 3 requests with a
		// 1000 ms timeout give up to 4000 ms in total.
		while(isWaitAgain()) {
	        // wait for the timeout, again if requested meanwhile
	        setWaitAgain(false);
	        
	        try {
				Thread.sleep(timeout);
				Thread.yield();
	        }
	        catch(Exception e){
	            log.debug("StopSearchTask.doAsynchron()", e);
	        }
		}
		
        // stop the search, if canceled then return immediately
		if(isCanceled()) {
			return null;
		}
		
		try {
			if (dialog.isDisposed() == false) {
				// Set status and done flag
				final Runnable done = new Runnable() {
			        @Override
			        public void run() {
			        	dialog.setStatus(WorkplacePlugin.getResourceString("SearchUsersDialog.search.done"));
			        	// A search id of -1 clears the dialog's current search.
			        	dialog.setCurrentSearchId(-1);
			        }
				};
				// SWT widgets may only be touched on the display thread, so the update is queued
				// with asyncExec rather than run here.
				PlatformUI.getWorkbench().getDisplay().asyncExec(done);
				
				
				// send stop search
				SearchService.getInstance().stopSearch();
			}
			
			// Posted whether or not the dialog is disposed, after the done update when both are
			// queued.
			final Runnable restore = new Runnable() {
		        @Override
		        public void run() {
		        	dialog.setButton(WorkplacePlugin.getResourceString("SearchUsersDialog.search.label"));
		        	dialog.setSearch(true);
		        }
			};
			
			PlatformUI.getWorkbench().getDisplay().asyncExec(restore);
		} catch(Exception e) {
			// Any failure is printed, and the task still returns null.
			e.printStackTrace();
		}
		
		return null;
	}

	public boolean isWaitAgain() {
		return waitAgain;
	}

	public void setWaitAgain(boolean waitAgain) {
		this.waitAgain = waitAgain;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
}
