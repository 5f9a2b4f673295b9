package com.belmemex.workplace.services.im.model;

import com.belmemex.repository.util.UUID;

/**
 * <p>
 * Parent class for all IM objects (contacts, messages, chats).
 * </p>
 */
public abstract class ObjectVO {
	
	//Local database id.
	private int id = -1;

	
	//Universal id. 
	private String guid;
	
	public String getGUID(){
		return guid;
	}
	
	public void setGUID(String guid){
		this.guid = guid;
	}
	
	public int getId(){
		return id;
	}
	
	public void setId(int id){
		this.id = id;
	}
	
	/**
	 * <p>
	 * Checks for equality of objects.
	 * </p>
	 * 
	 * @param obj
	 *            object to compare with
	 * @return Flag
	 */
	public boolean equals(Object obj){
		if (this == obj) 
			return true;
		// An id of -1 means unsaved. If either side is unsaved, the comparison falls back to the
		// GUID, which must be non-null on this side; otherwise ids alone decide. A non-ObjectVO
		// argument causes a ClassCastException.
		if (obj == null || (getId() == -1) || (((ObjectVO)obj).getId() == -1))
			if(obj!=null)
			return (getGUID().equals(((ObjectVO)obj).getGUID()));
			else return false;
		else return (getId() == ((ObjectVO)obj).getId());
	}
	
	public int hashCode() {
		// Constant, since equals may match objects on either the id or the GUID.
		return 0;
	}	
	
	protected String generateGUID() {
		return UUID.generateUUIDHex();
	}
	
	public void generateNewGUID() {
		// An existing GUID is never replaced.
		if (guid == null)
			guid = generateGUID();
	}	
}
