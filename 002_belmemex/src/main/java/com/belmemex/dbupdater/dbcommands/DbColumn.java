/*
 * Holds a database column's name, type descriptor, length and index flag. All four values are set
 * once in the constructor and only read afterwards, since the class offers getters but no setters.
 */
package com.belmemex.dbupdater.dbcommands;

import com.belmemex.repository.TypeDescriptor;

/**
 * This class is used for storing information about database columns.
 *
 */
public class DbColumn {
	private String name = "";
	private TypeDescriptor type = null;
	private int length = 0;
	private boolean isIndexed = false;

	public DbColumn(String name, TypeDescriptor type, int length, boolean isIndexed) {
		this.name = name;
		this.type = type;
		this.length = length;
		this.isIndexed = isIndexed;
	}

	public String getName() {
		return name;
	}

	public TypeDescriptor getType() {
		return type;
	}

	public int getLength() {
		return length;
	}
	
	public boolean isIndexed() {
		return isIndexed;
	}
}
