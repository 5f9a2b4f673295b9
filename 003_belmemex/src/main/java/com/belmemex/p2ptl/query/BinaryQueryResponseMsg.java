/*
 * Serializable carrier for a binary query or its answer, told apart by isAnswer. It holds the
 * payload, a query id, a handler name and the source peer.
 */
package com.belmemex.p2ptl.query;

import java.io.Serializable;

/**
 *	Serializable bean carrying a binary query or its response
 *
 */
public class BinaryQueryResponseMsg implements Serializable{

	/**
	 * A fixed serialVersionUID keeps the serialized form readable across builds while the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = -2685562137753312762L;
	
	private boolean isAnswer;
	private byte[] query;
	private long queryLength;
	private int queryId;
	private String handlerName;
	private String srcPeer;

	
	public BinaryQueryResponseMsg(){

		
	}
	
	public boolean isAnswer() {
		return isAnswer;
	}
	public void setAnswer(boolean isAnswer) {
		this.isAnswer = isAnswer;
	}
	public byte[] getQuery() {
		return query;
	}
	public void setQuery(byte[] query) {
		this.query = query;
	}
	public int getQueryId() {
		return queryId;
	}
	public void setQueryId(int queryId) {
		this.queryId = queryId;
	}
	/**
	 * The length is recomputed from the array on every call and saved in queryLength. A null query
	 * returns 0 and leaves the field unchanged; a 12-byte query returns 12.
	 */
	public long getQueryLength(){
		if(query == null)
		    return 0;	
		else{
		   queryLength = (long)query.length;
		   return queryLength;
		}   
	}

	public String getHandlerName() {
		return handlerName;
	}

	public void setHandlerName(String handlerName) {
		this.handlerName = handlerName;
	}

	public String getSrcPeer() {
		return srcPeer;
	}

	public void setSrcPeer(String srcPeer) {
		this.srcPeer = srcPeer;
	}
	
}
