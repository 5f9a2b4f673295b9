package com.belmemex.p2prs.utils;

/**
 * <p>
 * Queue ordered by priority value: the item with the smallest value is dequeued first, items
 * with equal values in the order they were enqueued.
 * <p>
 */
public class PriorityQueue extends Queue {

  /**
   * <p>
   * Enqueues an item with the given priority value.
   * <p>
   */
  public synchronized void enqueue(Object o, int prio){
    Node n = new Node(o, prio);

    // first node, from the head, that must come out after the new one
    Node cur = hd;
    while(null != cur && cur.val <= prio){
      cur = cur.prev;
    }

    if(null == cur){
      // the new node becomes the tail
      n.next = tl;
      n.prev = null;
      if(null != tl){
        tl.prev = n;
      }
      tl = n;
      if(null == hd){
        hd = n;
      }
    }else{
      // the new node goes just before cur
      n.prev = cur;
      n.next = cur.next;
      if(null != cur.next){
        cur.next.prev = n;
      }else{
        hd = n;
      }
      cur.next = n;
    }
  }
}
