/*
 * A reader-writer lock built from counters guarded by this object's monitor. Readers share access,
 * while a writer needs sole access, and queued writers are served in arrival order through a list
 * of per-writer lock arrays. A reader is admitted only when no writer is active or queued. A
 * finishing writer admits all waiting readers at once, or else the next queued writer. The last
 * reader to finish hands off to the next writer. Each granted request must be paired with
 * readAccomplished or writeAccomplished.
 */
package com.belmemex.p2prs.utils;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.error.RSErrMessage;

import java.util.LinkedList;

/**
 * 实现读写同步
 * <p>读写权限不相互占有, 可以重复读, 写只可
 * 限一次访问, 1: 在读操作的时候, 不予许写同
 * 时获取占用权, 获取只能一个
 *
 */
public class RwSync{
  
  private       int  active_readers = 0;     
  private       int  active_writers = 0;    
  private       int  waiting_readers = 0;    
  /**
   * Bumped each time waiting readers are admitted, so a waiting reader can tell a real hand-off
   * from a timeout or a spurious wakeup.
   */
  private       int  reader_generation = 0;
  /**
   * A FIFO of single-element boolean arrays; each queued writer waits on its own array, which lets
   * notifyWriters wake exactly one writer.
   */
  private  final LinkedList writer_locks 
                        = new LinkedList(); 
  
  /** 未被释放0x0          */
  public static final int RELEASED = 0x00;
  
  /** 可选择操作0x1        */
  public static final int SELECT   = 0x01;
  
  /** 可更新操作0x2        */
  public static final int UPDATE   = 0x02; 
  
  /**
   * finalize内部锁计数器处理
   * @throws Throwable 
   */
  protected void finalize() throws Throwable{
    // Nonzero counts at collection time mean a request was never matched by its completion call.
    if((active_readers > 0) || (active_writers > 0) || (waiting_readers > 0)){
    	//抛出非法异常
    	RSErrMessage.throwIllegalStateException();
    }
    
    super.finalize();
  }
  
  /**
   * <p>
   * 读请求
   * <p>
   */
  public synchronized void requestRead(){
    // Queued writers block new readers just as an active writer does, so a steady stream of
    // readers cannot hold writers off.
    if((active_writers == 0) && (writer_locks.size() == 0)){
        ++active_readers;
    }else{
      ++waiting_readers;
      int generation = reader_generation;
      boolean interrupted = false;
      // Waits in rounds of 60000 or 120000 ms, picked at random, until notifyReaders adds this
      // reader to active_readers and wakes it.
      while(generation == reader_generation){
      try{
    	  //分段带超时等待, 直到被唤醒并计入
    	  wait(ThreadManager.getRandomTime(1, 1, ThreadManager.MILLIS_IN_SEC * ThreadManager.SEC_IN_MIN));
      }catch(InterruptedException ie){
    	  //警告
    	  Logger.warning(ie.getMessage());
    	  // The loop keeps waiting after an interrupt, because notifyReaders will count this
    	  // thread as active; the interrupt flag is restored once access is granted.
    	  interrupted = true;
      }
      }
      if(interrupted){
        Thread.currentThread().interrupt();
      }
    }
  }
  
  /**
   * <p>
   * 立即读请求
   * <p>
   */
  public synchronized boolean requestImmediateRead(){
    if((active_writers == 0) && (writer_locks.size() == 0)){
      ++active_readers;
      return true;
    }
    return false;
  }

  public synchronized void readAccomplished(){
    if(--active_readers == 0){
      notifyWriters();
    }
  }

  public void requestWrite(){
    // The writer's own monitor is held while it enqueues itself, so notifyWriters cannot set and
    // notify it until lock.wait releases it, and no wakeup is lost.
    boolean[] lock = new boolean[1];
    
    synchronized(lock){
      synchronized(this){
        if((writer_locks.size() == 0) && (active_readers == 0) && (active_writers == 0)){
        	
        	++active_writers; return;
        	
        }else{
        	writer_locks.addLast(lock);
        }
      }
      
      boolean interrupted = false;
      // lock[0] becomes true only after notifyWriters has already counted this writer as active.
      while(!lock[0]){
      try{
        lock.wait(ThreadManager.getRandomTime(1, 1, ThreadManager.MILLIS_IN_SEC * ThreadManager.SEC_IN_MIN)); 
      }catch(InterruptedException ie){
    	Logger.warning(ie.getMessage());
    	interrupted = true;
      }
      }
      if(interrupted){
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * <p>
   * 立即写请求
   * <p>
   */
  public synchronized boolean requestImmediateWrite(){
    if((writer_locks.size() == 0) && (active_readers == 0) && (active_writers == 0)){
      ++active_writers;
      return true;
    }
    else{
      return false;
    }
  }

  public synchronized void writeAccomplished(){
    --active_writers;
    // Waiting readers are preferred over queued writers when a writer finishes.
    if(waiting_readers > 0){
      notifyReaders();
    }else{
      notifyWriters();
    }
  }

  private final void notifyReaders(){
    // All waiting readers become active in one step; for example, three waiters raise
    // active_readers by 3 before any of them wakes.
    active_readers += waiting_readers;
    waiting_readers = 0;
    ++reader_generation;
    notifyAll();
  }

  private final void notifyWriters(){
    if(writer_locks.size() > 0){
      boolean[] lock = (boolean[])writer_locks.removeFirst();
      // The writer is counted as active on its behalf before it wakes, so no reader or writer can
      // slip in between.
      ++active_writers;
      synchronized(lock){
    	  lock[0] = true;
    	  lock.notify();
      }
    }
  }
}
