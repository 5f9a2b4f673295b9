/*
 * Checked base exception for the query-pipe package; its constructors mirror Exception's, and
 * PipeSocket wraps any failure in it with the cause kept.
 */
package com.belmemex.p2ptl.querypipe;

import java.io.Serializable;

public class QueryPipeException extends Exception implements Serializable{

	private static final long serialVersionUID = -1500767826359061867L;

	public QueryPipeException() {
		super();
	}

	public QueryPipeException(String message) {
		super(message);
	}

	public QueryPipeException(String message, Throwable cause) {
		super(message, cause);
	}

	public QueryPipeException(Throwable cause) {
		super(cause);
	}
	
}
