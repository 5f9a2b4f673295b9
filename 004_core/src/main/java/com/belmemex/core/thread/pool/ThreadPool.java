package com.belmemex.core.thread.pool;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.util.Hashtable;
import java.util.Stack;

import javax.swing.event.EventListenerList;

/**
 * Pools of worker threads, one pool per worker class.
 * usage:
 * <pre>
 * <code>
 *
 * ThreadPool.getInstance().addWorkerPool(4, BasicWorkerAdapter.class, 6);
 * ThreadPool.getInstance().performWork(backgroundWorker, BasicWorkerAdapter.class);
 *
 * </code>
 *</pre>
 */
public class ThreadPool {
    private static final Log log = LogService.getLog(ThreadPool.class);
    // Singleton instance
    private static ThreadPool instance = null;
    // The listener list for listeners to report to
    protected EventListenerList listenerList = new EventListenerList();
    // Worker pools by worker class
    private Hashtable workerPool = new Hashtable();

    /**
     * Empty constructor. Thread pool objects don't need initialization
     */
    protected ThreadPool() {
    }


    /**
     * Called by object that wishes to listen to events
     */
    public void addThreadPoolListener(ThreadPoolListener l) {
        // EventListenerList stores pairs of class and listener. Adding the same listener twice
        // makes it receive every event twice.
        listenerList.add(ThreadPoolListener.class, l);
    }

    /**
     * Called by object that wishes to stop listening to events
     */
    public void removeThreadPoolListener(ThreadPoolListener l) {
        listenerList.remove(ThreadPoolListener.class, l);
    }

    /**
     * Report out to any listeners the fact that we've taken a thread out of the pool to handle a worker
     */
    public void fireThreadPoolEvent(Thread thread, Class aClass, Object data) {
        // The event source is the singleton, not this. This runs on the thread calling
        // performWork, before the chosen thread is woken.
        ThreadPoolEvent tpe = new ThreadPoolEvent(instance, thread, aClass, data);

        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // The array alternates class and listener, so i steps over the class entries only.
            // With two listeners the length is 4, i is 2 and then 0, and the last one added is
            // called first.
            if (listeners[i] == ThreadPoolListener.class) {
                ((ThreadPoolListener) listeners[i + 1]).workerWillBeActivated(tpe);
            }
        }
    }


    /**
     * Report out to any listeners the fact that a worker has finished running
     */
    public void fireAfterRunWorkerEvent(Thread thread, Worker worker, Object data) {
        // Called on the worker thread after each run, and also when an idle thread's wait() is
        // interrupted. In that case data is null.
        WorkerEvent tpe = new WorkerEvent(instance, worker, data);

        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ThreadPoolListener.class) {
                ((ThreadPoolListener) listeners[i + 1]).afterRunWorker(tpe);
            }
        }
    }


    /**
     * Starts maxWorker threads at once. A second pool for the same class is refused and the first
     * pool is kept. If a worker can't be instantiated, the exception propagates and no pool is
     * registered.
     */
    public void addWorkerPool(int maxWorker, Class workerClass, int maxAdditionalWorkers) throws Exception {

        if (workerPool.containsKey(workerClass)) {
            throw new Exception("WorkerClass already exists");
        }
        Pool pool = new Pool(maxWorker, workerClass, maxAdditionalWorkers);
        workerPool.put(workerClass, pool); // Klasse als key, Worker pool als value !
    }

    /**
     * workerClass must already have been added with addWorkerPool. Otherwise the lookup yields
     * null and the call fails with NullPointerException.
     */
    public void performWork(Object data, Class workerClass) throws InstantiationException, NoMoreWorkerThreadsException {
        Pool pool = (Pool) workerPool.get(workerClass);
        pool.performWork(data);
    }


    /**
     * Returns instance if instance is already available, otherwise creates one first
     **/
    public static synchronized ThreadPool getInstance() {
        // Created lazily under the class lock, so concurrent first calls get the same instance.
        if (instance == null) {
            instance = new ThreadPool();
        }
        return instance;
    }

    /**
     * One pool per worker class. Fixed threads wait in a stack, which makes reuse last-in
     * first-out. Extra threads are created on demand while the stack is empty.
     */
    class Pool {
        // Base name to give to a new thread
        private static final String WORKER = "Worker#";
        // Current number of additional threads
        private int additionalWorkers = 0;
        // Maximum number of additional threads
        private int maxAdditionalWorkers = 0;
        // Vektor mit den wartenden Worker Threads
        private Stack waiting;
        // Number of pooled threads
        private int max;
        private Class workerClass;

        /**
         * Constructor. Allocates a pool of threads of the corresponding size.
         */
        public Pool(int maxWorker, Class aClass, int maxAdditionalWorkers) throws Exception {
            max = maxWorker;
            waiting = new Stack();
            // Worker.class
            workerClass = aClass;
            this.maxAdditionalWorkers = maxAdditionalWorkers;

            for (int n = 0; n < max; n++) { // erzeuge alle Worker Threads
                Worker worker = null;
                worker = (Worker) workerClass.newInstance();

                // The name is the prefix plus the index. maxWorker 4 gives Worker#0 to Worker#3.
                WorkerThread thread = new WorkerThread(WORKER, n, worker, true);
                thread.start();
                // Started before it is pushed. The new thread blocks in wait() until wake(),
                // because its data is still null.
                waiting.push(thread);
            }
        }


        /**
         * Activates a waiting thread from the pool.
         * If no thread is waiting, an additional one is created unless the maximum of additional threads is exceeded.
         */
        public void performWork(Object data) throws InstantiationException, NoMoreWorkerThreadsException {
            WorkerThread thread = null;

            // Whoever gets this monitor first, performs work.
            synchronized (waiting) {
                if (waiting.empty()) {
                    if (additionalWorkers >= maxAdditionalWorkers) {
                        throw new NoMoreWorkerThreadsException("No more workers available!");
                    }
                    try {
                        Worker worker = null;
                        worker = (Worker) workerClass.newInstance();
                        // The number -1 is appended to the name, so it ends in "-1".
                        thread = new WorkerThread("additional Worker: " + worker.toString(), -1, worker, false);
                        thread.start();
                        // Counted only after the thread has started.
                        additionalWorkers++;
                    }
                    catch (Exception e) {
                        log.error("performWork(Object)", e);
                        // Any failure to create or start the thread is reported as
                        // InstantiationException, carrying only the cause's message.
                        throw new InstantiationException("Problem creating instance of Worker.class: " + e.getMessage());
                    }
                }
                else {
                    // Use an available thread
                    thread = (WorkerThread) waiting.pop();
                }
            } // synchronized

            // Inform about the new thread which will handle the work
            ThreadPool.instance.fireThreadPoolEvent(thread, this.workerClass, data);

            // Done outside the waiting lock and after the event, so listeners hear of the
            // activation before the work starts and other callers aren't held up.
            thread.wake(data);
        }

        /**
         * Returns true if the thread went back on the stack, and false if it has to end.
         * isPoolWorker is not consulted. Any thread that finishes while additional threads are
         * counted ends and decrements the count, so the live thread count falls back toward max.
         */
        private boolean _push(WorkerThread thread) {
            boolean result = false;

            synchronized (waiting) {
                if (additionalWorkers > 0) {
                    additionalWorkers--;
                }
                else {
                    result = true;
                    waiting.push(thread);
                }
            } // synchronized

            return result;
        }

        // Thread that runs the worker
        class WorkerThread extends Thread {
            // the object of the Workers thread
            private Worker worker;
            // WorkerThread#i
            private int nr = -1;
            // Object containing the Work to be done when activated
            private Object data;
            // true if the thread belongs to the fixed pool
            private boolean isPoolWorker = false;

            /**
             * Constructor.
             *
             * @param name         Prefix for the thread name
             * @param nr           Number of the thread
             * @param worker       the worker to run
             * @param isPoolWorker signals that the thread was automatically created
             */
            WorkerThread(String name, int nr, Worker worker, boolean isPoolWorker) {
                // Fixed threads pass their index, so the name is for example Worker#0.
                super(name + nr);
                this.nr = nr;
                this.worker = worker;
                data = null;
                this.isPoolWorker = isPoolWorker;
            }

            /**
             * Wakes the object
             */
            synchronized void wake(Object data) {
                // A wake() that arrives before run() reaches wait() is not lost: both hold this
                // thread's monitor, and run() checks data before waiting.
                this.data = data;
                // gebe Worker-Thread einen sprechenden Namen
                if (log.isDebugEnabled()) {
                    // Debug-only renaming. It calls data.toString(), and the name is not reset
                    // after the work.
                    this.setName(WORKER + nr + ": " + this.data.getClass().getName() + " - " + this.data.toString());
                }
                notify();
            }

            /**
             * Thread run() method. Executes the Work object and then returns to the pool. Will suspend and wait if no work.
             */

            public synchronized void run() {
                // run() holds this thread's monitor for the whole loop and releases it only inside
                // wait(). So a second wake() on the same thread blocks until the current work
                // ends.
                try {
                    boolean done = false;
                    while (!done) {
                        if (data == null) { // Just started, or no more work to do!
                            try {
                                wait(); // Wartet darauf, dass wake() aufgerufen wird
                            }
                            catch (InterruptedException e) {
                                // An interrupt while idle does not end the thread. Listeners get
                                // an after-run event with null data, and the loop waits again.
                                log.warn("run()", e);
                                ThreadPool.getInstance().fireAfterRunWorkerEvent(this, this.worker, this.data);
                                continue;
                            }
                        }
                        if (data != null) {
                            try {
                                if (log.isDebugEnabled()) {
                                    log.debug("Started thread ID=" + this.getId() + ", using " + data.getClass().getCanonicalName());
                                }
                                // The adapter is passed as both the worker and the work handler.
                                worker.run(data, worker, this);
                            }
                            catch (Exception e) {
                                log.warn("run()", e);
                            }
                            catch (Throwable t) {
                                // Every failure is caught here, so the thread survives and goes
                                // back to the pool.
                                log.warn("run()", t);
                            }
                            finally {
                                // The interrupt flag stays set. The next wait() then throws at
                                // once, which clears it and triggers the idle-interrupt path.
                                if (isInterrupted()) {
                                    if (log.isDebugEnabled()) {
                                        log.debug("thread interrupted!");
                                    }
                                }
                                if (!isAlive()) {
                                    if (log.isDebugEnabled()) {
                                        log.debug("thread not alive!");
                                    }
                                }
                                ThreadPool.getInstance().fireAfterRunWorkerEvent(this, this.worker, this.data);

                                // wake threads waiting on this worker thread, yielding in between
                                int trycount = 3;
                                // The loop runs three times, as trycount goes from 3 to 2, 1 and
                                // 0. The inner synchronized re-enters the monitor already held by
                                // run().
                                do {
                                    synchronized (this) {
                                        this.notifyAll();
                                    }
                                    Thread.yield();
                                }
                                while (--trycount != 0);

                            }
                        }
                        // Cleared before _push, so a thread that went back to the pool waits at
                        // the top of the loop.
                        data = null;
                        // do another work or finish?
                        done = _push(this) ? false : true;
                    }
                }
                catch (Exception e) {
                    // Reached only when a listener or _push throws. The thread then ends without
                    // returning to the pool.
                    log.error("run()", e);
                }
                catch (Throwable t) {
                    // ThreadDeath comes from Thread.stop() and is not logged.
                    if (!(t instanceof ThreadDeath)) {
                        log.error("run()", t);
                    }
                }
            }


            /**
             * Logs the stack trace of the caller, then interrupts the thread.
             */
            public void interrupt() {
                // Logs the caller's stack trace at warn level. The exception is created only to
                // capture that trace and is never thrown to the caller.
                Exception stackTrace = null;
                try {
                    throw new Exception("Fake exception for interrupt stack trace");
                }
                catch (Exception e) {
                    stackTrace = e;
                }
                log.warn("Interrupt CALLED, stopping " + this.getId(), stackTrace);
                super.interrupt();
            }

            /**
             * true for the threads created when the pool was built, false for additional ones.
             */
            public boolean isPoolWorker() {
                return isPoolWorker;
            }
        }

    }
}
