/*
 * A synchronized FIFO queue built from doubly linked Node objects, where hd is the oldest entry
 * and tl the newest. enqueue links a new node at the tail, and dequeue removes from the head.
 * Walking from hd toward newer entries follows prev pointers, and find, length and dump all
 * traverse the queue that way.
 */
package com.belmemex.p2prs.utils;

import com.belmemex.icelog.Logger;

/**
 * 实现可以取得内部最后元素参数的情况, 同时释放对象空间
 * <p>
 */
public class Queue{

  /**
   * 头部和尾部
   */
  protected Node hd, tl = null;

  /**
   * <p>
   * 构造一个空队列
   * <p>
   */
  public Queue(){
    hd = null;
  }

  /** 
   * <p>
   * 倒入当中
   * <p>
   */
  public synchronized void enqueue(Object o){
	Node n = new Node(o);
	
    // The new node's next points to the old tail, and the old tail's prev points back to it, so
    // prev always leads from older to newer nodes.
    n.next = tl;
    n.prev = null;
    
    if(null != tl){
    	tl.prev = n;
    }
    
    tl = n;
    if(null == hd){
      // When the first node is added, it is both head and tail.
      hd = tl;
    } 
  }

  /**
   * <p>
   * 倒出的过程, 删除
   * <p>
   */
  public synchronized Object dequeue(){
    Object o = null;
    
    if(hd == null){
      Logger.warning(this, "Attempting to dequeue the front of an empty queue");
      return  null;
    } 
    
    o = hd.item;
    // Moving hd to its prev node drops the old head; clearing next unlinks it, and if nothing is
    // left, tl is cleared too.
    hd = hd.prev;
    
    if(hd == null){
      tl = null;
    }else {
      hd.next = null;
    }
    
    return  o;
  }

  /**
   * <p>
   * 查询
   * <p>
   */
  public synchronized boolean find(Object target){ 
    for(Node cur = hd; cur != null; cur = cur.prev){
      // Uses equals, and a null entry matches only a null target.
      if(cur.item == null ? target == null : cur.item.equals(target)){ 
        return  true;
      }
    }
    
    return  false; 
  }

  /**
   * <p>
   * 队首单元数据对象
   * <p>
   */
  public synchronized Object front(){
    if(hd == null){
      Logger.error(this, "Attempting to examine the FRONT of an empty queue");
      return null;
    }else{
      return hd.item;
    }
  }

  /**
   * <p>
   * 后方单元数据对象
   * <p>
   */
  public Object rear(){
    if(tl == null){
      Logger.error(this, "Attempting to examine the REAR of an empty queue");
      return null;
    }else{
      return  tl.item;
    }
  }

  /**
   * <p>
   * 长度
   * <p>
   */
  public synchronized int length(){
    int cnt = 0;
    // The count is found by walking every node, so it takes time proportional to the queue length.
    for(Node cr = hd; cr != null; cr = cr.prev){
      ++cnt;
    }
    
    return cnt;
  }

  /**
   * <p>
   * 是否为空
   * <p>
   */
  public boolean isEmpty(){
    if(hd == null){
      return true;
    }
    
    return false;
  }

  /**
   * <p>
   * 调试信息输出
   * <p>
   */
  public synchronized void dump(){
    for(Node cur = hd; cur != null; cur = cur.prev){
  	  Logger.trace(this, "Item: " + cur.item);
    }
  }
}
