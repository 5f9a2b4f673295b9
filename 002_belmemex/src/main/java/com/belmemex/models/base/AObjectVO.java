/*
 * Value object for base model data, holding the id, audit timestamps and creator and modifier
 * references in public fields, with equality and version numbers derived from them.
 */
package com.belmemex.models.base;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.objectmanager.version.IObjectVersion;
import com.belmemex.repository.ObjectId;

import java.util.Collection;
import java.util.Date;

/**
 * 
 * AObjectVO::
 * This is a base value object.
 */

public class AObjectVO  implements IObjectVersion
{
	private static Log log = LogService.getLog(AObjectVO.class);
	
	public ObjectId id;
	
	public Collection dsListBySpaces;

	public boolean isPersistent = true;
	
	public boolean isChanged = false;
	
	public Date modificationTime;

	public ObjectId userByModifiedBy__id;
	
	public UserVO userByModifiedBy;
	
	public Date creationTime;

	public ObjectId userByCreatedBy__id;
	
	public UserVO userByCreatedBy;
	
	/**
	 * Equality is by id only; when a different instance with the same id is compared, the
	 * duplicate is logged at warn level before true is returned. id must be set here and in
	 * hashCode, or the call throws NullPointerException.
	 */
	public boolean equals(Object object)
	{
		if (log.isWarnEnabled() &&
			(object instanceof AObjectVO) &&
			((AObjectVO)object).id.equals(this.id) && object != this)
		{
			log.warn("Two instances of value object with asme id has been detected");
			log.warn("Id = " + id);
			log.warn("Class of first = " + this.getClass());
			log.warn("Class of second = " + object.getClass());
		}
		return object instanceof AObjectVO ?
			((AObjectVO)object).id.equals(this.id) : false;
	}

	public int hashCode()
	{
		return id.hashCode();
	}

	public long getBaseVersion()
	{
		return 0;
	}

	public String getObjectIdentifier()
	{
		return id.toString();
	}

	/**
	 * The version is modificationTime in epoch milliseconds, so modificationTime must be set;
	 * getBaseVersion is always 0.
	 */
	public long getVersion()
	{
		return modificationTime.getTime();
	}
	
	
}
