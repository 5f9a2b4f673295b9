package com.belmemex.p2prs.utils;

/**
 *  相关线程池定义
 *
 */
public interface IRunnableManager{
	
	/**
	 *  线程优先级:
	 *  Thread.MIN_PRIORITY
	 *  Thread.MAX_PRIORITY
	 *  Thread.NORM_PRIORITY <--
	 */
	
	//启动一个线程
	public void start();
	
	//等待线程结束
	public void join(long ms) throws InterruptedException;
	
	//跳出睡眠
	public void release();
	
	//设置优先级
	public void setPriority(int pri);
	
	//取得最大工作线程
	public byte getMaxWorkingThreads();
	
	//设置最大工作线程
	public boolean setMaxWorkingThreads(byte thread_count);

	//默认一个线程执行
	public static final int DEFAULT_MAX_WORKING_THREADS_NUMBER = 0x01;
}
