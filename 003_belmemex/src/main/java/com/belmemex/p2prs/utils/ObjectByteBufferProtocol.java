/*
 * Adds a soft byte limit on top of the tagged encoder, so that a batch of values either stays in
 * the buffer or is rolled back. addObjectArray remembers the starting position, encodes each
 * supported value in turn, and resets the position if the buffer overflows or the write passes
 * objectLimit.
 */
package com.belmemex.p2prs.utils;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;


public class ObjectByteBufferProtocol extends ByteBufferProtocol{

	/**
	 * 最高获取字节
	 */
	private int objectLimit;
	
	/**
	 * 构造对象
	 * @param maximumByteSize
	 * @param objectLimit
	 */
	public ObjectByteBufferProtocol(int maximumByteSize, int objectLimit){
		super(maximumByteSize);
		this.objectLimit = objectLimit;
	}
	
	/**
	 * 添加一组数组对象
	 * @param args
	 * @throws ObjectByteBufferLimit 当写入位置超过objectLimit且缓冲区原本非空时, 回退并抛出异常
	 * @throws UnsupportedEncodingException 
	 */
	public void addObjectArray(Object[] args) throws ObjectByteBufferLimit, UnsupportedEncodingException {

		int position = buff.position();
		
		for(int i = 0; i< args.length; ++i) {
			Object obj = args[i];
			
			try {
				// Values of any other type, null included, are skipped without writing anything.
				if(obj instanceof Integer) {
					addInteger((Integer)obj);
				}else if(obj instanceof Long) {
					addLong((Long)obj);
				}else if(obj instanceof String) {
					addString((String)obj);
				}else if(obj instanceof Boolean) {
					addBoolean((Boolean)obj);
				}
			} catch (BufferOverflowException e) {
				// Rewinding the position discards the partial batch before the overflow is
				// rethrown.
				buff.position(position);
				throw e;
			}
			
			// The limit applies only when the buffer already held data, so a first batch may
			// exceed it; with a limit of 50, a 60-byte batch written at position 0 is kept.
			if(buff.position() > objectLimit && position != 0) {
				buff.position(position);
				throw new ObjectByteBufferLimit();
			}
		}
	}

	public static void main(String[] args){
		String s = "Hello";
		byte[] b = s.getBytes();
		System.out.println(b.length);
		
		System.out.println(java.nio.charset.Charset.defaultCharset().name());
		String sb = null;
		try {
			sb = new String(b, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		System.out.println(sb);
	}
	
}
