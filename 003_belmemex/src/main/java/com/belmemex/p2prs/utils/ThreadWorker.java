/*
 * Uses the same flag-and-monitor sleeping scheme as ThreadManager but owns no thread: the worker
 * runs on whatever thread calls it as a BasicCoWorker. For that reason destruct only clears the
 * flags and wakes a sleeping waiting call. The name is kept as given, and priority is only stored
 * in a field and read back.
 */
package com.belmemex.p2prs.utils;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BasicCoWorker;
import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2ptl.destructive.IDestructive;

/**
 * <p>
 * 相关工作线程
 * <p>
 */
public abstract class ThreadWorker implements IDestructive, BasicCoWorker {
	// log
	private static final Log log = LogService.getLog(ThreadWorker.class);

	/**
	 * 优先级
	 */
	private int priority = Thread.NORM_PRIORITY;

	/**
	 * 是否处于就绪状态
	 */
	public volatile boolean isReady;

	/**
	 * 线程名字
	 */
	private String threadName = null;

	/**
	 * 是否处于等待状态
	 */
	protected volatile boolean isWaiting = false;

	/**
	 * 是否需要在运行中退出
	 */
	protected volatile boolean keepRunning = true;

	/**
	 * 处于等待锁状态
	 */
	protected volatile boolean keepWaiting = true;

	/**
	 * 无穷等待
	 */
	public static final int INFINITE = 0;

	/**
	 * 60分钟
	 */
	public static final int SM_IN_MH = 60;

	/**
	 * 60秒
	 */
	public static final int SEC_IN_MIN = 60;

	/**
	 * 1秒
	 */
	public static final int MILLIS_IN_SEC = 1000;

	/**
	 * 最大等待时间
	 */
	private static final int MAX_MS_TO_FINISH_THREAD = 505;

	/**
	 * 很容易进行构造
	 */
	protected ThreadWorker() {
		isReady = true;
		threadName = null;
	}

	/**
	 * 根据名字进行构造
	 * 
	 * @param threadName
	 */
	protected ThreadWorker(String threadName) {
		RSErrMessage.throwNullPointerException(threadName);
		// The given name is stored as it is, since no Thread is built here to assign one.
		this.threadName = threadName;
		isReady = true;
	}

	/**
	 * 析构函数
	 */
	public void destruct() {
		Logger.trace(this, "{ DTOR: " + threadName);

		isReady = false;
		keepRunning = false;
		// Clearing keepWaiting first makes a waiting call that has not yet blocked skip its wait;
		// release then wakes any call already blocked.
		keepWaiting = false;

		// 释放所有的等待对象
		release();

		Logger.trace(this, "} DTOR: " + threadName);
	}

	/**
	 * 使得线程睡眠
	 * 
	 * @throws InterruptedException
	 */
	protected void waiting(long millis) throws InterruptedException {
		if (keepWaiting) {

			// For a getRandTime interval of 5 to 20 minutes, the log shows 5 to 19 min, because
			// the division truncates.
			Logger.trace(this, "Waiting for " + millis / ThreadWorker.MILLIS_IN_SEC / ThreadWorker.SM_IN_MH + " min.");

			synchronized (this) {
				isReady = true;
				isWaiting = true;
				wait(millis);
				isWaiting = false;
			}

			Logger.trace(this, "Working ... ");
		} else {
			Logger.trace(this, "Waiting's skipped due to keep_waiting: " + keepWaiting);
		}

		// Resetting the flag means a single release cancels at most one wait.
		keepWaiting = true;
	}

	/**
	 * 主动释放等待
	 */
	public void release() {
		keepWaiting = false;
		// notifyAll and yield are repeated up to three times while the sleeper still reports
		// isWaiting.
		int cnt = 3;

		do {
			synchronized (this) {
				notifyAll();
			}

			// 避免没有释放的状况
			Thread.yield();
		} while (isWaiting == true && --cnt != 0);
	}

	/**
	 * 就绪状态
	 */
	public boolean isReady() {
		return isReady;
	}

	/**
	 * 取得相关参数
	 */
	public String getName() {
		return threadName;
	}

	/**
	 * 依据三个变量创建一个随机时间
	 */
	public static final long getRandomTime(long from, long delta, long times) {
		// Continuous in [from, from + delta) times times, unlike ThreadManager's whole-number version.
		return (long) (times * (from + delta * Math.random()));
	}

	/**
	 * 随机时间
	 * 
	 * @return
	 */
	public static final long getRandTime() {
		// Here the unit is a minute (60000 ms), so the result runs from 300000 ms up to just under
		// 1200000 ms, whereas ThreadManager's getRandTime uses seconds.
		return getRandomTime(5, 15, ThreadWorker.MILLIS_IN_SEC * ThreadWorker.SEC_IN_MIN);
	}

	/**
	 * 随机时间, 产生于getRandTime内部
	 * 
	 * @return
	 */
	public static final long getWaitTime() {
		return getRandTime();
	}

	@Override
	public String toString() {
		// Every instance of the same class prints the same text, so this cannot tell workers
		// apart.
		return this.getClass().getName(); // 返回全限定名
	}

	/**
	 * @return the priority
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @param priority the priority to set
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}
}
