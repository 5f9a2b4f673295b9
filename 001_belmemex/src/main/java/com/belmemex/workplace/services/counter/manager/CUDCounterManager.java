/*
 * Counts the minutes a session runs, keeps the count in the workplace plugin's preference store
 * and reports it to CUD. The three-argument getInstance creates one shared instance, which the
 * no-argument getInstance then returns. start launches a daemon thread whose run loop wakes about
 * once a minute, adds the whole minutes that have passed to the stored sessionTime and saves it.
 * synchronizeWithCud reloads the stored values and sends them through
 * CUDClientCommunicationService; on success it resets the count and draws a new transaction id.
 * stop sets a flag and wakes the loop so that it ends.
 */
package com.belmemex.workplace.services.counter.manager;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.p2prs.replica.Ruid;
import com.belmemex.services.cud.CUDClientCommunicationService;
import com.belmemex.services.cud.exceptions.CUDCommunicationException;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.io.IOException;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;

public class CUDCounterManager implements Runnable {

    private static final Log log = LogService.getLog(CUDCounterManager.class);

    /**
     * Shared instance, null until the three-argument getInstance creates it; later calls with
     * other credentials return this instance unchanged.
     */
    private static CUDCounterManager counterManager = null;
    private Thread thread = null;
    private String userLoginCUD;
    private String userPasswordCUD;

    /**
     * Set by stop and checked after every wait, so the loop ends at its next wake-up.
     */
    private boolean stopped = false;
    /**
     * True only while run is executing; the finally block in run resets it on every exit.
     */
    private boolean active = false;
    private long cycleInterval = (1000 * 60 * 10); // default 10 min
    /**
     * A distinct object used only as the wait/notify monitor between run and stop.
     */
    private String synchro = new String("Synchro");

    /**
     * Working copies of the two preference values; each unit of work reloads them from the store
     * first and writes them back afterwards.
     */
    private long sessionTime; // in minutes
    private long transactionId; // 9 numbers

    // ------------------------------------------------------------------------
    // -- Constructor
    // ------------------------------------------------------------------------

    /**
     * @param userLoginCUD
     * @param userPasswordCUD
     * @param cycleInterval in milliseconds (by default = 10 minutes)
     */
    private CUDCounterManager(String userLoginCUD, String userPasswordCUD, long cycleInterval) {
        log.debug("Called instace creation with params: userLoginCUD=" + userLoginCUD + ", cycleInterval=" + cycleInterval);
        this.userLoginCUD = userLoginCUD;
        this.userPasswordCUD = userPasswordCUD;
        this.cycleInterval = cycleInterval;
        // The thread is created here but only starts when start() is called; as a daemon it does
        // not keep the JVM alive on exit.
        this.thread = new Thread(this, this.getClass().getSimpleName());
        this.thread.setDaemon(true);
    }

    /**
     * @param userLoginCUD
     * @param userPasswordCUD
     * @param cycleInterval ignored, a cycle of one minute is always used
     * @return
     */
    public static CUDCounterManager getInstance(String userLoginCUD, String userPasswordCUD, long cycleInterval) {
        cycleInterval = 1000L * 60L;
        // Only the first call builds the instance; its credentials and interval stay fixed after
        // that.
        if (CUDCounterManager.counterManager == null) {
            CUDCounterManager.counterManager = new CUDCounterManager(userLoginCUD, userPasswordCUD, cycleInterval);
        }
        return CUDCounterManager.counterManager;
    }

    /**
     * @return @throws IllegalAccessException
     */
    public static CUDCounterManager getInstance() throws IllegalAccessException {
        if (CUDCounterManager.counterManager == null) {
            throw new IllegalAccessException("Not initialized! Please use getInstance(String, String, long) first.");
        }
        return CUDCounterManager.counterManager;
    }

    // ------------------------------------------------------------------------
    // -- Public operations
    // ------------------------------------------------------------------------

    /**
     * Updates the password used for accessing CUD.
     */
    public void updatePasswordForCUDAccessing(String userPasswordCUD) {
        log.debug("Called password change");
        // synchronizeWithCud reads this field, so the new password is used from its next call on.
        this.userPasswordCUD = userPasswordCUD;
    }

    // ------------------------------------------------------------------------
    // -- Runnable implementation
    // ------------------------------------------------------------------------

    private synchronized void processMainAction(long elapsedMinutes) {
        log.debug("Main action started");
        // Reloading first means a count that synchronizeWithCud has just reset to 0 is added to
        // rather than overwritten with a stale value.
        this.loadData(); // load data before work
        this.sessionTime += elapsedMinutes;
        this.storeData();
        log.debug("Main action ended");
        this.logData();
    }

    /**
     * Main cycle
     */
    public void run() {
        try {
            // start
            log.debug("Manager started");
            this.logData();
            this.active = true;
            while (!this.stopped) {
                long start = System.currentTimeMillis();
                synchronized (this.synchro) {
                    try {
                        // Returns after cycleInterval (one minute) or earlier when stop calls
                        // notify; an interrupt is swallowed and also ends the wait early.
                        this.synchro.wait(this.cycleInterval);
                    } catch (InterruptedException i) {
                        // nop
                    }
                }
                // Checking the flag right after waking keeps a stopped manager from adding one
                // more cycle's time.
                if (this.stopped) {
                    break;
                } else {
                    // Find actual time spent
                    long end = System.currentTimeMillis();
                    // The millisecond difference is divided by 60000 as a long, so only whole
                    // minutes count: for example 61000 ms gives 1 and 59000 ms gives 0.
                    long elapsedTimeMin = Math.round((end - start) / 60000L);
                    this.processMainAction(elapsedTimeMin);
                }
            }
            log.debug("Manager stopped correctly");
        } catch (java.lang.Throwable th) {
            log.warn("Exception in main cycle", th);
        } finally {
            this.active = false;
        }
    }

    public void start() {
        try {
            // Thread.start throws IllegalThreadStateException on a second call; this is logged and
            // the running thread is unaffected.
            this.thread.start();
        } catch (Throwable t) {
            log.warn("Failed to start CUDCounterManager", t);
        }
    }

    public void stop() {
        log.debug("Manager stopping called");
        // set stopped
        this.stopped = true;
        // interrupting main thread if wait
        synchronized (this.synchro) {
            // Wakes a run loop that is waiting, so it sees stopped without waiting out the rest of
            // the minute.
            this.synchro.notify();
        }
    }

    // ------------------------------------------------------------------------
    // -- Data Access methods
    // ------------------------------------------------------------------------

    private void logData() {
        IPreferenceStore prefs = WorkplacePlugin.getDefault().getPreferenceStore();
        log.debug("sessionTime = " + prefs.getInt("mz.CUD.CounterManager.sessionTime"));
        log.debug("transactionId = " + prefs.getInt("mz.CUD.CounterManager.transactionId"));
    }

    /**
     * Loads data
     */
    private void loadData() {
        IPreferenceStore prefs = WorkplacePlugin.getDefault().getPreferenceStore();
        // A key that is absent reads as the store's default, 0 unless set otherwise, so a fresh
        // install starts with no counted time and no id.
        this.sessionTime = (long) prefs.getInt("mz.CUD.CounterManager.sessionTime");
        this.transactionId = (long) prefs.getInt("mz.CUD.CounterManager.transactionId");
    }

    /**
     * Stores data
     */
    private void storeData() {
        IPreferenceStore prefs = WorkplacePlugin.getDefault().getPreferenceStore();
        prefs.setValue("mz.CUD.CounterManager.sessionTime", this.sessionTime);
        prefs.setValue("mz.CUD.CounterManager.transactionId", this.transactionId);
        // Writes to disk only when the store has unsaved changes and can persist them; an
        // IOException is logged and the values stay in memory.
        if (prefs != null && prefs.needsSaving() && (prefs instanceof IPersistentPreferenceStore)) {
            try {
                ((IPersistentPreferenceStore) prefs).save();
            } catch (IOException e) {
                log.fatal("Unable to store changes in local Preferences (read DataBase)", e);
            }
        }
    }

    // ------------------------------------------------------------------------
    // -- Work methods
    // ------------------------------------------------------------------------

    public synchronized void synchronizeWithCud() {
        this.loadData();
        // send the work time to CUD
        if (this.transactionId <= 0) {
            // A stored id of zero or less is replaced with the Ruid value modulo 1000000000, which
            // keeps it to at most nine digits.
            this.transactionId = Ruid.newRuid() % 1000000000L;
        }
        // When no minutes have been counted, nothing is sent and nothing is stored.
        if (this.sessionTime > 0) {
            boolean done = false;
            try {
                CUDClientCommunicationService.getInstance().workTimeUpdate(this.userLoginCUD, this.userPasswordCUD, this.transactionId, this.sessionTime);
                done = true;
            } catch (CUDCommunicationException cfe) {
                // The password is masked as *** in the log line.
                log.warn("CUD comminication exception. Was using userLoginCUD|userPasswordCUD|transactionId|sessionTime " + this.userLoginCUD + "|***|" + this.transactionId + "|" + this.sessionTime, cfe);
            } catch (java.lang.Throwable th) {
                log.warn("CUD throwable exception. Was using userLoginCUD|userPasswordCUD|transactionId|sessionTime " + this.userLoginCUD + "|***|" + this.transactionId + "|" + this.sessionTime, th);
            }
            // After a failure the count keeps growing, and the same transaction id is sent again
            // on the next attempt because it is stored below.
            if (done) {
                this.sessionTime = 0;
                this.transactionId = Ruid.newRuid() % 1000000000L;
            }
            this.storeData();
        }
    }

}
