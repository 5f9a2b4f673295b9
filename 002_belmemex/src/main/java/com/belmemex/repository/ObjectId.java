/*
 * Identifies an object by a 32-character class id plus a 32-character id; toString joins them into
 * 64 characters and fromString splits at 32.
 */
package com.belmemex.repository;

import java.io.Serializable;

public class ObjectId implements Serializable{

	private static final long serialVersionUID = -5186499639872022759L;

	private String classId;
	private String uuId;

	public ObjectId(String classId, String uuId){
		if( 
			classId == null || classId.length() != 32 ||
			uuId == null || uuId.length() != 32)
		{
			throw new IllegalArgumentException("Can not instantiate ObjectId");
		}
		this.classId = classId;
		this.uuId = uuId;
	}

	public static ObjectId fromString(String descr){
		// Input shorter than 32 characters throws from substring; any total length other than 64
		// is rejected by the constructor.
		return new ObjectId(descr.substring(0, 32), descr.substring(32));
	}

	public String toString() {
		return classId.concat(uuId);
	}

	public boolean equals(Object obj) {
		boolean result = false;
		if(obj instanceof ObjectId){
			ObjectId id = (ObjectId)obj;
			result = (classId.equals(id.classId) && uuId.equals(id.uuId));
		}
		return result;
	}

	public int hashCode() {
		 // Hashes the joined string, which is consistent with equals comparing both parts.
		 return toString().hashCode();
	}

	public String getClassIdStringValue() {
		return classId;
	}

}
