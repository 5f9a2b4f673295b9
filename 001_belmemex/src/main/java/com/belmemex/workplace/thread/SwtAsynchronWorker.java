package com.belmemex.workplace.thread;

import com.belmemex.core.thread.pool.BackgroundWorker;

/**
 * Reusable Abstract class for the worker component.
 * In this context the term worker describes components 
 * which are able to run asynchron to the main program flow.
 * <p>
 * This kind of worker is designed for internal or external reuse.
 * <ul>
 *   <li>If you have a complete new set of worker tasks then you
 *       can override some of these worker class. This is the best way to
 *       divide you thread managment into different contextes.</li>
 *   <li>If you want to write a worker then you must implement the
 *       worker method doAsynchron() and define a status which will be the
 *       futur result after the worker has been finished.</li>
 *   <li>The status which a worker returns includes possible exceptions.
 *       This is oftimes usefull, that means if you have such a worker which
 *       delivers a result you can write a specific constructor which set the
 *       result of the future worker status.</li>
 *       
 * </ul>
 * </p>
 * Each worker must handle exceptions which are thrown during the tasks which
 * he processed as far as they are able to handle the exception. This means in
 * cases he can handle the exceptions then the exception must be thrown
 * outside the worker class.<br>
 * This worker owns the base adapter where he can use it publish the current 
 * status during the processsing.<br>
 *
 */
public abstract class SwtAsynchronWorker extends BackgroundWorker implements SwtCoWorker {
	
    /**
     * the job should be running with gui interactions
     */
	private boolean withGuiInteraction = true;
	
	
	/**
	 * The adapter reads this flag when it runs the job. True queues doAsynchron on the workbench
	 * display thread; false runs it on the pool thread.
	 */
	public SwtAsynchronWorker(boolean withGuiInteraction) {
		this.withGuiInteraction = withGuiInteraction;
	}


	/**
	 * Returns, if the job interacts with the gui
	 * 
	 * @return true, if the job interacts with the gui
	 */
	public boolean isWithGuiInteraction() {
		return withGuiInteraction;
	}
	
	/**
	 * Only takes effect if changed before the adapter starts the run, because the flag is read
	 * once there.
	 */
	protected void setWithGuiInteraction(boolean withGuiInteraction) {
		this.withGuiInteraction = withGuiInteraction;
	}

	/**
	 * Keeps the field default of true, so jobs built this way run on the display thread.
	 */
	public SwtAsynchronWorker() {
        super();
    }
}
