/*
 * Runs a SwtCoWorker's doAsynchron for a pool worker, giving the worker the coworker's priority
 * for the call and restoring it afterwards. The result or exception is stored on this adapter.
 * Coworkers that interact with the GUI are handed to the workbench display thread rather than run
 * on the pool thread.
 */
package com.belmemex.workplace.thread;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.Worker;

import org.eclipse.ui.PlatformUI;

/**
 * Special pool worker adapter for swt jobs.
 *
 *
 */
public class SwtAsynchronWorkerAdapter extends BasicWorkerAdapter {
    private static final Log logger = LogService.getLog(SwtAsynchronWorkerAdapter.class);
    
    /** the swt coworker.*/
    private SwtCoWorker coWorker = null;

    /** 
     * @see BasicWorkerAdapter#run(Object, Worker, Thread)
     */
    public void run(Object coWorker, Worker worker, Thread thread) {
        setThread(thread);
        // Any other kind of object is not run; the thread is only set and then cleared.
        if (coWorker instanceof SwtCoWorker) {
            int priority = worker.getPriority();
        	try {
                this.coWorker = (SwtCoWorker) coWorker;
        		worker.setPriority(this.coWorker.getPriority());
        		this.coWorker.setBaseAdapter(this);
        		if (this.coWorker.isWithGuiInteraction()) {
                    // asyncExec queues the call and returns at once, so the status is set later on
                    // the display thread, after the priority is restored and the thread cleared,
                    // and exceptions thrown there do not reach the catch below.
                    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            setStatus(SwtAsynchronWorkerAdapter.this.coWorker.doAsynchron());
                        }
                    });
        		}
        		else
        		{
        			setStatus(this.coWorker.doAsynchron());
        			
        		}
            } catch (Exception e) {
                logger.error("run(Object, worker, thread) coWorker: " + this.coWorker.getClass().getName(), e);
                setException(e);
                setStatus(null);
            }
        	// Uses the priority read before the try, so the worker leaves this method with its
        	// original priority whether or not doAsynchron failed.
        	worker.setPriority(priority);
        }
        setThread(null);
    }
}
