package com.belmemex.core.thread.pool;

import static org.junit.Assert.assertEquals;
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
		assertTrue(ranOn[0] != Thread.currentThread());
		try {
			pool.addWorkerPool(1, BasicWorkerAdapter.class, 0);
		} catch (Exception e) {
			assertEquals("WorkerClass already exists", e.getMessage());
			return;
		}
		throw new AssertionError("a second pool for one worker class was accepted");
	}
}
