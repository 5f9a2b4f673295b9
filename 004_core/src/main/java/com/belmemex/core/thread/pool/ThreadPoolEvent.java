package com.belmemex.core.thread.pool;

import java.util.EventObject;

// Event that will be reported out from the thread pool when a thread will be allocated for use
public class ThreadPoolEvent extends EventObject
{
	// The thread that was pulled from the pool
	protected Thread thread;
	/**
	 * Holds the worker class, not an instance.
	 */
	protected Class      worker;
	protected Object   data;
		
	
	/**
	 * data stays null with this constructor.
	 */
	public ThreadPoolEvent(Object source, Thread thread, Class aClass) {
		super(source);
		worker    = aClass;
		this.thread     = thread;		
	}
	
	public ThreadPoolEvent(Object source, Thread thread, Class aClass, Object data) {
		this(source, thread, aClass);
		this.data = data;
	}

	public Thread getThread() {
		return thread;
	}
	
	public Class getWorker() {
		return worker;
	}

	public Object getData() {
		return data;
	}

}
