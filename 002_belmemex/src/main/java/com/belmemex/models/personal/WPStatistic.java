package com.belmemex.models.personal;

import com.belmemex.models.base.AObject;
import com.belmemex.objectmanager.IConnection;

/**
 * Enterprise component Warming up statistic
 * @see WPStatisticVO
 */
public class WPStatistic extends AObject {

	/**
	 * Serialization version for this persisted component; changing it makes previously serialized
	 * instances unreadable.
	 */
	private static final long	serialVersionUID	= 5075839380896897563L;
	
	/**
	 * Create new statistic instance
	 * @param conn
	 * @return new instance
	 */	 
	static public WPStatistic newWPStatisticInstance(IConnection conn){
		// The connection creates the instance. The cast holds because WPStatistic.class is the
		// class requested.
		return (WPStatistic)conn.newObjectInstance(WPStatistic.class);
	}
	 
	/**
	 * Get key, which associate with value
	 * @return key 
	 */
	public String getKey(){
		return (String)getProperty("key");
	}
	
	/**
	 * get statistic value
	 * @return value
	 */
	public Integer getValue(){
		// The stored property is cast to Integer. A value of another type under "value" throws
		// ClassCastException, while null is returned as null.
		return  (Integer)getProperty("value");
	}
	
	/**
	 * Set key, which associate with value
	 * @param v
	 */
	public void setKey(String v){
		setProperty("key",v);
	}
	
	/**
	 * Set value
	 * @param v
	 */
	public void setValue(Integer v){
		setProperty("value",v);
	}
}
