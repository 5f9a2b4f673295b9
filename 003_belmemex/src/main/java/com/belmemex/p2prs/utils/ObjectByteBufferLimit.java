/*
 * A checked exception thrown when an object batch pushes the buffer past its limit.
 */
package com.belmemex.p2prs.utils;

/**
 * 获取超过规定值异常
 * 
 *
 */
public class ObjectByteBufferLimit extends Exception{

	public ObjectByteBufferLimit() {
		super();
	}
}
