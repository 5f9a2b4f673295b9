package com.belmemex.changelogs.vobjects;

import java.io.Serializable;

/**
 * Base of the change log value objects: the row id in the event schema. An id of null or -1
 * means the object is not stored yet. Two objects of the same class are equal when their ids are.
 */
public abstract class Identificator implements Serializable {

	private static final long serialVersionUID = 1L;
	private Integer id = null;

	public Identificator(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * True when the id is set and is not -1.
	 */
	public boolean isPersisted() {
		return id != null && id.intValue() != -1;
	}

	@Override
	public int hashCode() {
		return (id == null) ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Identificator other = (Identificator) obj;
		if (id == null)
			return other.id == null;
		return id.equals(other.id);
	}

}
