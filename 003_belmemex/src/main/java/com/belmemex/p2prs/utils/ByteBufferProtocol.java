/*
 * Encodes Integer, Long, Boolean and String values as tagged records in one fixed-size ByteBuffer,
 * and decodes such bytes back into an Object array. Each add call writes a one-byte type tag and
 * then the value: four bytes for an int, eight for a long, one 'Y' or 'N' byte for a boolean, or a
 * four-byte length followed by ISO-8859-1 bytes for a string. serialize flips the buffer and
 * copies out what was written, and the static deserialize walks the tags until the bytes run out.
 * The buffer is allocated only by the sized constructor.
 */
package com.belmemex.p2prs.utils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 纯对象序列添加
 * 
 *
 */
public class ByteBufferProtocol {
	
	/**
	 * 缓冲器
	 */
	ByteBuffer buff = null;
	
	/**
	 * 相关类型描述符
	 */
	private static final byte 
		TYPE_INT 	= (byte)'i',
		TYPE_LONG 	= (byte)'l', 
		TYPE_STRING = (byte)'s', 
		TYPE_BOOLEAN= (byte)'b',
		BOOL_Y		= (byte)'Y',
		BOOL_N		= (byte)'N';
	
	/**
	 * 默认构造器
	 */
	public ByteBufferProtocol(){
		
	}
	
	public void addInteger(Integer i) {
		buff.put(TYPE_INT);
		buff.putInt(i);
	}
	
	public void addLong(Long l) {
		buff.put(TYPE_LONG);
		buff.putLong(l);
	}
	
	public void addBoolean(Boolean b) {
		buff.put(TYPE_BOOLEAN);
		
		if(b) {
			buff.put(BOOL_Y);
		}else{
			buff.put(BOOL_N);
		}
	}
	
	public void addString(String s) throws UnsupportedEncodingException {
		buff.put(TYPE_STRING);
		
		// ISO-8859-1 gives one byte per char, so the length prefix equals the character count;
		// "Hello" is written as the tag, a length of 5 and five bytes, 10 bytes in all.
		byte[] b = s.getBytes("ISO-8859-1");
		buff.putInt(b.length);
		buff.put(b);
	}
	
	/**
	 * 对象序列化
	 * @return
	 * @throws IOException
	 */
	public byte[] serialize() throws IOException{
		// flip sets the limit to the write position and the position to zero, so the copy holds
		// exactly the bytes added; main's int, long and "Hello" give 5 + 9 + 10 = 24 bytes.
		buff.flip();
		byte b[] = new byte[buff.limit()];
		buff.get(b);
		return b;
	}
	
	/**
	 * 对象反序列化
	 * @return
	 * @throws InvalidClassException 遇到未定义的类型描述符时
	 * @throws UnsupportedEncodingException
	 */
	public static Object[] deserialize(byte b[]) throws InvalidClassException, UnsupportedEncodingException{
		ByteBuffer buff = ByteBuffer.wrap(b);
		List   <Object> list= new ArrayList<Object>();
		
		// Records come back in write order; an int or long cut short by the end of the array makes
		// getInt or getLong throw BufferUnderflowException.
		while(buff.hasRemaining()){
			Object	o	= null;
			byte 	type= buff.get();
			
			switch(type) {
			case  TYPE_INT: 
				o = new Integer(buff.getInt());
				break;
			case  TYPE_LONG:
				o = new Long(buff.getLong());
				break;
			case  TYPE_BOOLEAN:
				// Any byte other than 'Y' decodes as false.
				byte Y = buff.get();
				if(Y == BOOL_Y) {
					o = Boolean.TRUE;
				}else{
					o = Boolean.FALSE;
				}
				break;
			case  TYPE_STRING:
				int  len = buff.getInt();
				// A negative or oversized length prefix is rejected before the array is allocated.
				if(len < 0 || len > buff.remaining()) {
					throw new BufferUnderflowException();
				}
				b = new byte[len];
				buff.get(b);
				o = new String(b, "ISO-8859-1");
				break;
			}
			
			// An unknown tag leaves o null, and the whole decode stops with an exception.
			if(o == null) {
				throw new InvalidClassException("Type " + (char)type + " is undefined");
			}
			
			list.add(o);
		}
		
		return list.toArray();
	}
	
	public ByteBufferProtocol(int maximumByteSize){
		buff = ByteBuffer.allocate(maximumByteSize);
	}
	
	public void clear(){
		buff.clear();
	}
	
	public int size(){
		// This returns the capacity, not the number of bytes written.
		return buff.capacity();
	}
	
	public boolean isEmpty(){
		// Emptiness is judged by the write position, so it becomes true again after clear.
		if(buff.position() == 0) {
			return true;
		}
		
		return false;
	}
	
	public static void main(String[] args){
		try {
			ByteBufferProtocol buff = new ByteBufferProtocol(100);
			buff.addInteger(10);
			buff.addLong(new Long(19));
			buff.addString("Hello");
			
			byte b[] = null;
			b = buff.serialize();
			System.out.println(b.length);
			Object[] os = deserialize(b);
			System.out.println(os.length);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
