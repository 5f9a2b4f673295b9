/*
 * Both tests use the ThreadPool singleton, which keeps one worker pool per adapter class;
 * performWork runs a work on a pooled thread of the pool named by the adapter class, and the
 * second test relies on that thread being reused.
 */
package com.belmemex.core.thread.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest {

	@Test
	public void poolRunsTheWorkOfACoWorkerOnItsOwnThread() throws Exception {
		ThreadPool pool = ThreadPool.getInstance();
		pool.addWorkerPool(2, BasicWorkerAdapter.class, 2);
		final CountDownLatch done = new CountDownLatch(1);
		final Thread[] ranOn = new Thread[1];
		pool.performWork(new BasicCoWorker() {
			private int priority = Worker.NORMAL_PRIORITY;

			public Object doAsynchron() {
				ranOn[0] = Thread.currentThread();
				done.countDown();
				return "done";
			}

			public void setPriority(int priority) {
				this.priority = priority;
			}

			public int getPriority() {
				return priority;
			}

			public void setBaseAdapter(BaseAdapter baseAdapter) {
			}
		}, BasicWorkerAdapter.class);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The work ran on a pool thread, not inline on the thread that called performWork.
		assertTrue(ranOn[0] != Thread.currentThread());
		try {
			// A second pool for the class registered above must be refused; returning from the
			// catch passes the test, falling through reaches the AssertionError.
			pool.addWorkerPool(1, BasicWorkerAdapter.class, 0);
		} catch (Exception e) {
			assertEquals("WorkerClass already exists", e.getMessage());
			return;
		}
		throw new AssertionError("a second pool for one worker class was accepted");
	}

	/** a pool of its own, so that the second work is handed to the same pooled thread */
	public static class OneThreadAdapter extends BasicWorkerAdapter {
	}

	@Test
	public void stoppingAFinishedWorkerLeavesTheNextWorkOfItsThreadRunning() throws Exception {
		ThreadPool pool = ThreadPool.getInstance();
		pool.addWorkerPool(1, OneThreadAdapter.class, 0);
		final Thread[] ranOn = new Thread[2];
		BackgroundWorker finished = new BackgroundWorker() {
			public Object doAsynchron() {
				ranOn[0] = Thread.currentThread();
				return null;
			}
		};
		pool.performWork(finished, OneThreadAdapter.class);
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s until the thread that ran the first work is WAITING, taken as idle
		// back in the pool, before the second work is handed over.
		while ((ranOn[0] == null || ranOn[0].getState() != Thread.State.WAITING) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(1);
		final boolean[] interrupted = new boolean[1];
		pool.performWork(new BackgroundWorker() {
			public Object doAsynchron() {
				ranOn[1] = Thread.currentThread();
				started.countDown();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					interrupted[0] = true;
				}
				done.countDown();
				return null;
			}
		}, OneThreadAdapter.class);
		assertTrue(started.await(10, TimeUnit.SECONDS));
		// Both works ran on the one pooled thread, so stop() on the first worker now targets a
		// thread busy with the second.
		assertTrue(ranOn[0] == ranOn[1]);
		// e.g. a replication session that ended and is later taken for hanging
		finished.stop();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The second work must sleep its full second without an InterruptedException, so stopping
		// a finished worker leaves the next work of its thread alone.
		assertFalse(interrupted[0]);
	}
}
