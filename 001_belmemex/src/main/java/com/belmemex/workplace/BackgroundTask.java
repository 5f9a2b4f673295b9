package com.belmemex.workplace;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class BackgroundTask.
 */
public class BackgroundTask  {
    
    /** The timer. */
    private static Timer timer;
    
    static {
        // All tasks share this single timer thread and run one after another; a task that throws
        // ends the thread for every later schedule.
        timer = new Timer();
    }
    
    /**
     * Schedule.
     * 
     * @param task
     *            the Runnable task
     */
    public static void schedule(final Runnable task) {
        schedule(0, task);
		
	}
    /**
     * Schedule.
     * 
     * @param delay
     *            in milliseconds
     * @param task
     *            the Runnable task
     */
    public static void schedule(int delay, final Runnable task) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        };
        // A negative delay makes Timer throw IllegalArgumentException.
        timer.schedule(timerTask, delay);
    }

}
