package com.belmemex.core.thread.pool;

import java.util.EventObject;

// Event that will be reported out from the thread pool after a worker has run
public class WorkerEvent extends EventObject {
    // The worker that has run
    protected Worker worker;
    /**
     * null when built with the two-argument constructor, or after an interrupted idle wait.
     */
    protected Object data;


    public WorkerEvent(Object source, Worker worker) {
        super(source);
        this.worker = worker;
    }

    public WorkerEvent(Object source, Worker worker, Object data) {
        this(source, worker);
        this.data = data;
    }

    /**
     * The adapter that ran, not the work item.
     */
    public Worker getWorker() {
        return worker;
    }

    public Object getData() {
        return data;
    }

}
