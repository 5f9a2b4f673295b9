/*
 * Typed wrapper over the property store that pairs a binaryId string with a Double seqNum and is
 * created through the connection.
 */
package com.belmemex.models.personal;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IConnection;

public class BinaryMapping extends AObject {
	
	public static BinaryMapping newBinaryMappingInstance(IConnection connection) {
		return (BinaryMapping)connection.newObjectInstance(BinaryMapping.class);
	}

	public String getBinaryId() {
		return (String)getProperty("binaryId");
	}
	
	/**
	 * Read as a Double, so an Integer stored under seqNum would fail the cast.
	 */
	public Double getSeqNum() {
		return (Double)getProperty("seqNum");
	}
	
	public void setBinaryId(String binaryId) {
		setProperty("binaryId",binaryId);
	}
	
	public void setSeqNum(Double seqNum) {
		setProperty("seqNum",seqNum);
	}
}
