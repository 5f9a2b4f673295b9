package com.belmemex.core.thread.pool;

/**
 * Work item for BasicWorkerAdapter. Its priority is copied onto the adapter while doAsynchron()
 * runs, and it receives the adapter before that call.
 */
public interface BasicCoWorker {

    /**
     * Will be run in a "not-Swing"-Thread!
     *
     * @return a object with a result of work.
     */
    public Object doAsynchron();

    /**
     * The priority of the Worker
     *
     * @param priority the priority to set
     */

    public void setPriority(int priority);

    /**
     * The priority of the Worker
     *
     * @return the prority
     *
     * @see #setPriority
     */
    public int getPriority();

    /**
     * save an reference to the runing BaseAdapter for an later stop of the worker
     *
     * @param baseAdapter that keeps the worker
     * @see BaseAdapter#stop()
     */
    void setBaseAdapter(BaseAdapter baseAdapter);

}
