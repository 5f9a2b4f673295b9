/*
 * Holds the source object and connection that a reusable cloner works from, and leaves the cloning
 * itself to subclasses. Both can be swapped through setters, so one instance can clone many
 * sources in turn.
 */
package com.belmemex.workplace.services.template.workspace.impl;

import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.workplace.services.template.workspace.IReusableObjectCloner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractObjectCloner implements
		IReusableObjectCloner 
		{

	
	
	public IObject getSourceObject() {
		return sourceObject;
	}
	public void setSourceObject(IObject srcObject) {
		this.sourceObject = srcObject;
	}
	
	public IConnection getConnection() {
		return connection;
	}
	public void setConnection(IConnection connection) {
		this.connection = connection;
	}
	
	
	
	public AbstractObjectCloner(IObject srcObject, IConnection
			connection){
		this.sourceObject = srcObject;
		this.connection = connection;
	}
	
	public abstract IObject getClonedObject();
	
	/**
	 * Returns a new empty list on each call, so the base class tracks no temporary files and
	 * flushing does nothing.
	 */
	public List<File> getGarbageFiles(){
		return new ArrayList<File>();
	}
	
	public void flushGarbageFiles(){
	}
	
	private IObject sourceObject;
	private IConnection connection;

}
