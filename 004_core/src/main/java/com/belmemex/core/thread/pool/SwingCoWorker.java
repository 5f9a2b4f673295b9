/*
 * Two-step work: doAsynchron computes a result, doSynchron receives it afterwards.
 */
package com.belmemex.core.thread.pool;

public interface SwingCoWorker {
    public Object doAsynchron();

    public void doSynchron(Object result);
}
