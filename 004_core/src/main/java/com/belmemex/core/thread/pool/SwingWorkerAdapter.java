/*
 * Runs a SwingCoWorker in two stages: doAsynchron runs on the pool thread and its result is kept
 * as status. Then doSynchron gets that status on the Swing event thread through invokeAndWait,
 * which blocks the pool thread until it returns. Data that is not a SwingCoWorker is skipped.
 */
package com.belmemex.core.thread.pool;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import javax.swing.SwingUtilities;

public class SwingWorkerAdapter extends BaseAdapter implements Worker, Runnable {

    private static final Log logger = LogService.getLog(SwingWorkerAdapter.class);

    private SwingCoWorker coWorker;

    public SwingWorkerAdapter() {
    }

    public void run() {
        try {
            this.coWorker.doSynchron(getStatus());
        }
        catch (Exception e) {
            logger.error("run()", e);
        }
    }

    public void run(Object data, Worker worker, Thread thread) {

        setThread(thread);

        if (data instanceof SwingCoWorker) {
            try {
                this.coWorker = (SwingCoWorker) data;
                setStatus(this.coWorker.doAsynchron());
            }
            catch (Exception e) {
                logger.error("run(Object)", e);
                setException(e);
                setStatus(null);
            }

            // Runs even if doAsynchron failed, so doSynchron then receives null.
            try {
                SwingUtilities.invokeAndWait(this);
            }
            catch (Exception e) {
                logger.error("run(Object)", e);
            }
        }

        setThread(null);
    }

}
