package com.belmemex.core.thread.pool;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

/**
 * Implement this class, if you want to have a Worker,
 * that works asyncron in the background.
 * Example:
 * <pre>
 * <code>
 *
 * protected void myMethod() {
 *
 *  BackgroundWorker backgroundWorker = new BackgroundWorker() {
 *
 *      public Object doAsynchron() {
 *          // do work here!
 *          String result = "doSomethingMore()";
 *          return result;
 *     }
 *};
 *
 *try {
 *    ThreadPool.getInstance().performWork(backgroundWorker, BasicWorkerAdapter.class);
 *  }
 *  catch (Exception e) {
 *  }
 *}
 *
 * </code>
 *</pre>
 */
public abstract class BackgroundWorker implements BasicCoWorker {

    private static final Log log = LogService.getLog(BackgroundWorker.class);

    /**
     * whether the worker is running
     */
    private volatile boolean running = true;

    /**
     * the priority
     */
    private int priority = Worker.NORMAL_PRIORITY;

    /**
     * Der Adapter
     */
    private volatile BaseAdapter baseAdapter = null;

    /**
     * Constructor
     */
    protected BackgroundWorker() {
    }

    public String toString() {
        return getClass().getName();
    }

    /**
     * Returns the priority
     *
     * @see com.belmemex.core.thread.pool.BasicCoWorker#getPriority()
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Sets the priority
     *
     * @param priority the priority to set
     * @see com.belmemex.core.thread.pool.BasicCoWorker#setPriority
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Prefixes the message with the name of the current thread.
     *
     * @param message the message
     * @return the prefixed message
     */
    protected String createDebugMsg(String message) {
        return Thread.currentThread().getName() + " - " + message;
    }

    /**
     * Marks the worker as stopped and stops the adapter that runs it.
     */
    public void stop() {
        // The flag is cleared before the adapter is stopped, so isRunning() returns false even
        // when there is no adapter to interrupt.
        setRunning(false);
        BaseAdapter adapter = baseAdapter;
        if (adapter != null) {
            adapter.stop();
        }
        else if (log.isDebugEnabled()) {
            log.warn("Backgroundworker: " + getClass().getName() + " does not have an BaseAdapter");
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * running starts as true. doAsynchron() can poll isRunning() to end early after stop().
     */
    protected void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Saves the reference to the Adapter
     *
     * @see com.belmemex.core.thread.pool.BasicCoWorker#setBaseAdapter(BaseAdapter)
     */
    public void setBaseAdapter(BaseAdapter baseAdapter) {
        // Set by BasicWorkerAdapter just before doAsynchron() is called. Until then it is null, so
        // stop() only clears the running flag.
        this.baseAdapter = baseAdapter;
    }

}
