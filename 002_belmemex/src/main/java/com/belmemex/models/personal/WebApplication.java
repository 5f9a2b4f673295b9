package com.belmemex.models.personal;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IConnection;

/**
 * Enterprise component WebApplication
 */
public class WebApplication extends AObject{
	
	private static final long serialVersionUID = 8446625181863023793L;
	
	/**
	 * Create new WebApplication instance
	 * @param conn
	 * @return
	 */
	static public WebApplication newWebApplicationInstance(IConnection conn){
		// The connection creates the instance. The cast matches the class passed in.
		return (WebApplication)conn.newObjectInstance(WebApplication.class);
	}
	 
	/**
	 * Get path to war application
	 * @return path to application
	 */
	public String getAppWarPath()	 { return (String)getProperty("appWarPath"); }
	
	/**
	 * Get context name
	 * @return context name
	 */
	public String getContextName()	{ return (String)getProperty("contextName"); }
	
	/**
	 * Set path to war application
	 * @param v Path to application
	 */
	public void setAppWarPath(String v)	{ setProperty("appWarPath",v); }
	
	/**
	 * set context name
	 * @param v
	 */
	public void setContextName(String v){ setProperty("contextName",v); }
	
	/**
	 * Obtain Global space for web application, which contained as nested
	 * @return
	 */
	public GlobalSpaceInfo getGsByNestedApplication(){
		// The getter and the setter must use the same relation name "NestedApplication" and role
		// "gs", or they address different links. The result is null when no object is linked.
		return	(GlobalSpaceInfo) getObjectByRelation("NestedApplication","gs");
	}
	
	/**
	 * Set Global space for web application, which contained as nested
	 * @param gs
	 */	 
	public void setGsByNestedApplication(GlobalSpaceInfo gs){
		// This sets the 1-1 link under the same relation and role pair that the getter reads.
		setObjectByRelation("NestedApplication","gs",gs);
	}
}
