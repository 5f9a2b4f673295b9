package com.belmemex.workplace.services.template.workspace;

import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;

import java.io.File;
import java.util.List;

public interface IReusableObjectCloner extends IObjectCloner
{

	public void setSourceObject(IObject source);
	public void setConnection(IConnection con);
	public IObject getSourceObject();
	public IConnection getConnection();
	
	/**
	 * Files, were originated from clone be garbage, should be deleted during consistance
	 * 
	 * @return list of the files object should delete
	 */
	public List<File> getGarbageFiles();
	
	/**
	 * Remove gurbage files from storage
	 */
	public void flushGarbageFiles();
	
}
