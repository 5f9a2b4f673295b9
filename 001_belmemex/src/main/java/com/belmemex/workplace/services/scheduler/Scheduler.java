/*
 * Keeps one process-wide scheduled executor with a single thread, built when the class loads;
 * getInstance returns that same executor to every caller.
 */
package com.belmemex.workplace.services.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class Scheduler
{
	private static ScheduledExecutorService scheduler = null;

	static
	{
		scheduler = Executors.newScheduledThreadPool(1);
	}

	private Scheduler()
	{
	}

	public static ScheduledExecutorService getInstance()
	{
		return scheduler;
	}
}
