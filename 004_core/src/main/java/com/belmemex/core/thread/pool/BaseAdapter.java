/*
 * Holds the state that pool adapters share: the thread running one, the result of the last piece
 * of work, any exception it raised, and a priority that starts at normal. The shown subclasses set
 * the thread on entry and clear it on exit, so stop() interrupts only while work runs.
 */
package com.belmemex.core.thread.pool;

public abstract class BaseAdapter implements Worker {

    /**
     * the priority of the <code>BaseAdapter</code>
     */
    private int priority = Worker.NORMAL_PRIORITY;
    private Thread thread = null;
    private Object status = null;
    private Exception exception = null;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Thread getThread() {
        return thread;
    }

    protected void setThread(Thread thread) {
        this.thread = thread;
    }

    public Object getStatus() {
        return status;
    }

    protected void setStatus(Object status) {
        this.status = status;
    }

    public Exception getException() {
        return exception;
    }

    protected void setException(Exception exception) {
        this.exception = exception;
    }

    // interrupts the thread currently running this adapter, if any
    public void stop() {
        Thread current = getThread();
        if (current != null) {
            current.interrupt();
        }
    }
}
