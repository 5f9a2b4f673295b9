package com.belmemex.core.thread.pool;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

public class BasicWorkerAdapter extends BaseAdapter {

    private static final Log logger = LogService.getLog(BasicWorkerAdapter.class);

    private BasicCoWorker coWorker;


    public BasicWorkerAdapter() {
    }


    /**
     * Data that is not a BasicCoWorker is ignored, but the thread is still set and cleared.
     */
    public void run(Object data, Worker worker, Thread thread) {

        setThread(thread);

        if (data instanceof BasicCoWorker) {

            // Saved so that the pooled adapter, which is reused for later items, gets its previous
            // priority back.
            int old_prio = worker.getPriority();

            try {
                this.coWorker = (BasicCoWorker) data;

                // use the priority of the co-worker
                worker.setPriority(this.coWorker.getPriority());
                // Registered before doAsynchron() so that BackgroundWorker.stop() can interrupt
                // this thread while the work is running.
                this.coWorker.setBaseAdapter(this);
                // doIt!
                setStatus(this.coWorker.doAsynchron());
            }
            catch (Exception e) {
                // coWorker is non-null here, because the cast above can't fail after the
                // instanceof check.
                logger.error("run(Object, worker, thread) coWorker: " + coWorker.getClass().getName(), e);
                setException(e);
                setStatus(null);
            }
            // this pooled adapter runs the thread's later work: a stop() of the finished
            // co-worker must not interrupt that
            this.coWorker.setBaseAdapter(null);
            // restore the worker's old priority
            worker.setPriority(old_prio);
        }
        setThread(null);
    }

}
