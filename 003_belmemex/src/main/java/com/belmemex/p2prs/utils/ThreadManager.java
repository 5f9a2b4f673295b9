/*
 * A base class for a Runnable that owns its own thread and can sleep for set times in a way other
 * threads can cut short. A run implementation can loop while keepRunning is set and call waiting
 * between passes. release wakes a sleeping thread, and destruct clears all three flags, wakes the
 * thread and then stops it, escalating from join to interrupt to Thread.stop. The static helpers
 * compute randomized intervals in whole multiples of times, which RwSync also uses for its timed
 * waits.
 */
package com.belmemex.p2prs.utils;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2ptl.destructive.IDestructive;

import java.util.Random;

/**
 *  重载线程基础类
 * <p>
 *  使线程具备执行过程
 * <p>
 * <p>
 *  计算有关等待时间的函数
 * <p>
 */
public abstract class ThreadManager implements IDestructive, Runnable{

	/**
	 * 是否处于就绪状态
	 */
	public volatile boolean 	isReady;
	
	/**
	 * 线程名字
	 */
    private          String  	threadName = null;
    
    /**
     * 用于创建并且实现
     */
    protected volatile Thread 	thread = null;
    
    /**
     * 是否处于等待状态
     */
    protected volatile boolean	isWaiting	= false;
    
    /**
     * 是否需要在运行中退出
     */
    protected volatile boolean  keepRunning = true;
    
    /**
     * 处于等待锁状态
     */
    protected volatile boolean	keepWaiting	= true;
    
    /**
     * 无穷等待
     */
    public	static final int	INFINITE	= 0;
    
    /**
     * 60分钟
     */
    public	static final int	SM_IN_MH	= 60;
    
    /**
     * 60秒
     */
    public	static final int	SEC_IN_MIN	= 60;
    
    /**
     * 1秒
     */
    public 	static final int	MILLIS_IN_SEC=1000;
    
    /**
     * 最大等待线程结束时间
     */
    private static final int	MAX_MS_TO_FINISH_THREAD = 505;
    
    /**
     * 很容易进行构造
     */
    protected ThreadManager(){
    	//let the descendant constructors start thread
    	//after they finish their initialization
    	isReady = true;
    	// No thread is created here; a subclass can finish its own setup and then call
    	// start(name).
    	threadName = null;
    }
    
    /**
     * <p>
     * 根据名字来建立线程对象
     * <p>
     */
    protected ThreadManager(String name){
    	RSErrMessage.throwNullPointerException(name);
        isReady = true;
        
        //引入线程管理
        thread = new Thread(this, name);
        // This thread is created but not started; start() must be called before run executes.
        threadName = thread.getName();
    }
    
    protected void start(){
    	RSErrMessage.throwIllegalStateException(thread);
    	thread.start();
    }
    
    /**
     * <p>
     * 在开启线程的时候是必须的
     * <p>
     */
    protected void start(String name){
    	RSErrMessage.throwNullPointerException(name);
    	
        // A second start(name) call is refused, since the object drives only one thread.
        if(thread != null){
        	RSErrMessage.throwIllegalStateException();
        }

        thread = new Thread(this, name);
        threadName = thread.getName();
        thread.start();
    }

    /**
     * <p>
     * 启动等待子线程结束
     * <p>
     */
    public void join(long millis) throws InterruptedException{
        if(thread != null){
          thread.join(millis);
        }
    }

    /**
     * <p>
     * 析构函数
     * <p>
     */
    public void destruct(){
    	Logger.trace(this, "{ DTOR: " + threadName);
    	
        isReady = false;
        keepRunning = false;
        // keepWaiting is cleared before release, so a waiting call that has not yet blocked skips
        // its wait instead of sleeping through shutdown.
        keepWaiting = false;

        release();

        if(thread != null){
            // stop dereferences thread, which is why it runs only when a thread exists.
            stop(MAX_MS_TO_FINISH_THREAD);
        }
        
        Logger.trace(this, "} DTOR: " + threadName);
    }
    
    
    public abstract void run(); 
    
    
    /**
     * <p>
     * 使得线程睡眠
     * <p>
     */
    protected void waiting(long millis) throws InterruptedException{
        // A release that arrives between waits cancels just the next wait, because keepWaiting is
        // set back to true at the end of this method.
        if(keepWaiting){
        
          // The log divides milliseconds by 1000 and then by 60, so 300000 ms is logged as "5
          // min."; any interval under a minute is logged as 0.
          Logger.trace(this, "Waiting for " 
        		  + millis / ThreadManager.MILLIS_IN_SEC / ThreadManager.SM_IN_MH + " min.");
      
          synchronized(this){
            isReady = true;
            isWaiting = true;
            // A wait of 0 (INFINITE) sleeps until notified; notifyAll from release ends the wait
            // early.
            wait(millis);
            isWaiting = false;
          }
          
          Logger.trace(this, "Working ... ");
        }
        else{
          Logger.trace(this, "Waiting's skipped due to keep_waiting: " + keepWaiting);
        }
        
        keepWaiting = true;
    }

    /**
     * <p>
     * 主动释放等待
     * <p>
     */
    public void release(){
        keepWaiting = false;
        // notifyAll and yield are repeated up to three times while the sleeper still reports
        // isWaiting, giving it a chance to wake and clear the flag.
        int cnt = 3;
  
        do{
      	  synchronized(this){
      		  notifyAll();
      	  }
      	  //避免没有释放的状况
      	  Thread.yield();
        }while(isWaiting == true && --cnt != 0);
    }

    /**
     * <p>
     * 就绪状态
     * <p>
     */
    public boolean isReady(){
        return isReady;
    }

    /**
     * <p>
     * 是否激活
     * <p>
     */
    public boolean isAlive(){
        if(thread != null){
          return thread.isAlive();
        }
        
        return false;
    }

    /**
     * <p>
     * 设置线程的优先级
     * <p>
     */
    public void setPriority(int pri){
        if(thread != null){
          thread.setPriority(pri);
        }
    }

    /**
     * <p>
     * stop 限制
     * <p>
     */
    private void stop(long millis){
    	Logger.trace(this, "{ stop()");
        
        try{
          // The sequence is join for up to 505 ms, then interrupt and join again, then
          // Thread.stop, so destruct can block for about 1010 ms before forcing the thread down.
          thread.join(millis);
          
          if(thread.isAlive()){
            thread.interrupt();
            thread.join(millis);
          } 
        }catch(Exception e){
        	Logger.warning(e.getMessage());
        }
        
        if(thread.isAlive()){
        	Logger.trace(this, "Thread is still alive, stop it: " + threadName);
        	
            try{
                thread.stop();
            }catch(ThreadDeath e){
            	Logger.warning(this, e.getMessage());
            }
        }
        
        Logger.trace(this, "} stop()");
    }

    /**
     * <p>
     * 取得相关参数
     * <p>
     */
    public String getName(){
        // This reads the live thread's name, so it needs a thread to have been created.
        return thread.getName();
    }

    /**
     * <p>
     * 依据三个变量创建一个随机时间
     * <p>
     */
    public static final long getRandomTime(long from, long delta, long times){
		// A whole number in [from, from + delta] times times. For (5, 15, 1000) that is 5000 to 20000 ms
		// in whole seconds.
		return ((long)((delta + 1) * new Random().nextDouble()) + from) * times;
    }
    
    /**
     * 随机时间
     * @return
     */
    public static final long getRandTime(){
    	// Yields 5000 to 20000 ms in whole seconds; getWaitTime returns the same value.
    	return getRandomTime(5, 15, MILLIS_IN_SEC);
    }
    
    /**
     * 随机时间, 产生于getRandTime内部
     * @return
     */
    public static final long getWaitTime(){
    	return getRandTime();
    }
    
    /**
     * 线程是否被中断限制
     * @return
     */
    public boolean isInterrupted(){
    	return thread.isInterrupted();
    }
    
}
