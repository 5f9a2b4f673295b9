/*
 * Change record for one object: the operation, the class and object it concerns, the creator id,
 * the dsId value, a timestamp and a status number. The event registers read its operation to
 * decide whether DBLayer should store an event.
 */
package com.belmemex.changelogs.vobjects;

import java.util.Date;

public class Changes extends Identificator {

	private static final long serialVersionUID = -2346450622409120387L;
	/**
	 * Must be set before the record reaches ObjectChangeEventRegister, which calls equals on it.
	 */
	private Operation operation = null;
	private Clazz clazz = null;
	private String objectid =  null;
	private String objectName = null;
	private String creatorId = null;
	private String dsId = null;
	private Date timestamp = null;

	public Changes(Integer id) {
		super(id);
	}
	/**
	 * Starts at 0 for every new record, because Java runs field initializers on construction
	 * wherever they are declared.
	 */
	private Integer status = 0;



	public String getObjectid() {
		return objectid;
	}

	public void setObjectid(String objectid) {
		this.objectid = objectid;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getStatus() {
		return status;
	}
	public void setClazz(Clazz clazz) {
		this.clazz = clazz;
	}
	public Clazz getClazz() {
		return clazz;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreatorId() {
		return creatorId;
	}
	public void setDsId(String dsId) {
		this.dsId = dsId;
	}
	public String getDsId() {
		return dsId;
	}
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
	public String getObjectName() {
		return objectName;
	}

}
