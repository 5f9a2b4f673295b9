/*
 * Extends the base message with a finer type and the id of the query it answers, so a response can
 * be matched to its query by that id instead of its own.
 */
package com.belmemex.p2prs.presenceCentrTL.Messaging;

/**
 * This class has possibility to set types to outbound messages.
 */
class CustomizedMessage extends Message{
	
	private static final long serialVersionUID = 3654L;
	
	/**
	 * -1 means no answered query; the repository uses this id for lookup only when it is above
	 * zero.
	 */
	protected long answerToMessageId=-1;
	
	
/**
 *   Types possible to set to outbound messages 
 */
 enum CM_MSG_TYPE {
	MSG_TYPE_QUERY,
	MSG_TYPE_RESPONSE,
	MSG_TYPE_RDV_QUERY,
	MSG_RESERVED_1,
	MSG_RESERVED_2,
	MSG_RESERVED_3,
	MSG_RESERVED_4
	}
	
	protected CM_MSG_TYPE customizedType;
	
	CustomizedMessage(CM_MSG_TYPE customizedType, int cmdCode, byte[] param, long answerToMessageId) {
		// Only MSG_TYPE_RESPONSE maps to the base response type; every other value, including
		// MSG_TYPE_RDV_QUERY and the reserved ones, becomes a base query.
		super(customizedType==CM_MSG_TYPE.MSG_TYPE_RESPONSE?MSG_TYPE.MSG_TYPE_RESPONSE:MSG_TYPE.MSG_TYPE_QUERY,cmdCode, param);
		this.answerToMessageId=answerToMessageId;
		this.customizedType=customizedType;
	}
	
	public long getAnswerToMessageId() {
		return this.answerToMessageId;
	}
	void setAnswerToMessageId(long answerToMessageId) {
		this.answerToMessageId = answerToMessageId;
	}
	CM_MSG_TYPE getCustomizedType() {
		return this.customizedType;
	}
	void setCustomizedType(CM_MSG_TYPE customizedType) {
		this.customizedType = customizedType;
	}
}
