package com.belmemex.p2prs.utils;

/** 
 * 网络错误异常
 * 
 *
 */
public class StreamException extends RuntimeException{

	/**
	 * Unchecked; sendMessage wraps IOException in it with the cause kept.
	 */
	private static final long serialVersionUID = 1372105109135886854L;

	/**
	 * 构造函数
	 */
	public StreamException() {
	}
	
	/**
	 * 构造函数
	 * @param message
	 */
	public StreamException(String message){
		super(message);
	}
	
	/**
	 * 构造函数
	 * @param cause
	 */
	public StreamException(Throwable cause){
		super(cause);
	}
	
	/**
	 * 构造函数
	 * @param message
	 * @param cause
	 */
	public StreamException(String message, Throwable cause){
		super(message, cause);
	}
}
