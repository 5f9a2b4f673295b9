package com.belmemex.p2prs.utils;

/**
 * <p>
 * 队列节点
 * <p>
 */
final class Node{
  /**
   * 对象体
   */
  Object item;
  /**
   * 前驱/后继
   */
  Node next=null, prev=null;
  /**
   * 权重
   */
  int val;
  
  /**
   * <p>
   * 建构一个队列节点, 并且权重为0
   * <p>
   */
  Node(Object o){
	// Queue only uses this form, so its nodes keep weight 0.
	this(o, 0);
  }
  
  /**
   * <p>
   * 建构一个队列节点, 并指定权重
   * <p>
   */
  Node(Object o, int v){
    item = o;
    val = v;
  }
}
