/*
 * Stores a named counter whose last issued id value is kept as the lastIdValue property. The
 * accessors only read and write that property, so incrementing and storing the value happen
 * outside this class.
 */
package com.belmemex.models.base;

import com.belmemex.objectmanager.IConnection;

public class Sequence extends AObject {
	
	private static final long serialVersionUID = 1604554506655635983L;
	
	public static Sequence newInstance(IConnection connection) {
        return (Sequence)connection.newObjectInstance(Sequence.class);
    }
	
	public String getName() {
		return (String)getProperty("name");
	}
	
	public Integer getLastIdValue() {
		return (Integer)getProperty("lastIdValue");
	}
	
	public void setName(String name) {
		setProperty("name",name);
	}
	
	public void setLastIdValue(Integer lastValue) {
		setProperty("lastIdValue",lastValue);
	}
	
}
