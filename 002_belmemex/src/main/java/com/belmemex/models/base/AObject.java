/*
 * Wraps an enclosed IObject and forwards nearly every IObject call to it, so subclasses add typed
 * accessors on top of a generic property and relation store. setEnclosedIObject must run before
 * any other method, because getId, getConnection, getProperty and the rest dereference the
 * enclosed object. Storing goes through the connection with this wrapper as the argument, and
 * doBeforeStore stamps creator, modifier and timestamps through the same forwarding setters.
 * Identity is the object id, used by both equals and hashCode.
 */
package com.belmemex.models.base;

import com.belmemex.core.log.Log;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.repository.runtime.IRoleDescriptor;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

public class AObject implements IObject
{
	private static final long serialVersionUID = -7593352209944726499L;

	private IObject enclosedObject;
	
	public void setEnclosedIObject(IObject p_enclosedObject)
	{
		enclosedObject = p_enclosedObject;
	}
	
	/**
	 * Stamps audit data in GMT: creation fields only while the object is not yet persistent,
	 * modification fields every time. If the stored modificationTime lies after the current clock,
	 * that time plus 1 to 1000 random milliseconds is used instead, so the new stamp is later than
	 * the old one; e.g. a stored 10:00:05.000 against a clock of 10:00:03.000 gives a value from
	 * 10:00:05.001 to 10:00:06.000.
	 */
	public void doBeforeStore()
	{
		Calendar anow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Date modificationTime = (Date)getProperty("modificationTime");
		if (modificationTime != null)
		{
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			calendar.setTime(modificationTime);
			if (calendar.after(anow))
			{
				anow = calendar;
				anow.add(Calendar.MILLISECOND, (int)(Math.random() * 1000) + 1);
			}
		}
		Date now = anow.getTime();
		if (!isPersistent())
		{
			setObjectByRelation("CreatedBy", "user", getConnection().getUser());
			setProperty("creationTime", now);
		}
		setObjectByRelation("ModifiedBy", "user", getConnection().getUser());
		setProperty("modificationTime", now);
	}

	public ObjectId getId()
	{
		return enclosedObject.getId();
	}

	public boolean isPersistent()
	{
		return enclosedObject.isPersistent();
	}

	public boolean isChanged()
	{
		return enclosedObject.isChanged();
	}

	public IRepositoryDescriptor getRepositoryDescriptor()
	{
		return enclosedObject.getRepositoryDescriptor();
	}

	public IClassDescriptor getClassDescriptor()
	{
		return enclosedObject.getClassDescriptor();
	}

	public IConnection getConnection()
	{
		return enclosedObject.getConnection();
	}

	public Object getProperty(String roleName)
	{
		return enclosedObject.getProperty(roleName);
	}

	public void setProperty(String roleName, Object value)
	{
		enclosedObject.setProperty(roleName, value);
	}

	public IObject getObjectByRelation(String relationName, String roleName)
	{
		return enclosedObject.getObjectByRelation(relationName, roleName);
	}

	public void setObjectByRelation(String relationName, String roleName, IObject teammate)
	{
		enclosedObject.setObjectByRelation(relationName, roleName, teammate);
	}

	public Collection getObjectsByRelation(String relationName, String roleName)
	{
		return enclosedObject.getObjectsByRelation(relationName, roleName);
	}

	public void addObjectByRelation(String relationName, String roleName, IObject object)
	{
		enclosedObject.addObjectByRelation(relationName, roleName, object);
	}

	public void removeObjectByRelation(String relationName, String roleName, IObject object)
	{
		enclosedObject.removeObjectByRelation(relationName, roleName, object);
	}

	public void removeAllObjectsByRelation(String relationName, String roleName)
	{
		enclosedObject.removeAllObjectsByRelation(relationName, roleName);
	}
	
	public void share(DynamicSpace dynamicSpace)
	{
		enclosedObject.share(dynamicSpace);
	}

	public void share(Collection spaceList)
	{
		enclosedObject.share(spaceList);
	}

	/**
	 * The connection receives this wrapper rather than the enclosed object; storeSync and
	 * storeLocally do the same.
	 */
	public void store()
	{
		getConnection().store(this);
	}
	
	public void storeSync()
	{
		getConnection().storeSync(this);
	}	

	public Object getAdapter(Class adapterType)
	{
		return enclosedObject.getAdapter(adapterType);
	}

	/**
	 * Resolves a display name in three steps: the stored ModifiedBy user, else the connection's
	 * current user for an object not yet persisted, which is the user doBeforeStore would record,
	 * else a localized resource string for an undefined user.
	 */
	public String getModifiedByUserName()
	{
		User user = getModifiedBy();
		if (user != null)
		{
			return user.getFullName();
		}
		else
		{
			if (!isPersistent())
			{
				return getConnection().getUser().getFullName();
			}
			else
			{
				return getConnection().getRepositoryDescriptor().getResourceString("BOBJECT_USER_UNDEFINED");
			}
		}
	}

	/**
	 * Same fallback order as getModifiedByUserName, applied to the CreatedBy relation.
	 */
	public String getCreatedByUserName()
	{
		User user = getCreatedBy();
		if (user != null)
		{
			return user.getFullName();
		}
		else
		{
			if (!isPersistent())
			{
				return getConnection().getUser().getFullName();
			}
			else
			{
				return getConnection().getRepositoryDescriptor().getResourceString("BOBJECT_USER_UNDEFINED");
			}
		}
	}

	public Collection getDynamicSpaces()
	{
		return enclosedObject.getDynamicSpaces();
	}

	public Object getProperty(IAttributeDescriptor descriptor)
	{
		return enclosedObject.getProperty(descriptor);
	}

	public void setProperty(IAttributeDescriptor descriptor, Object value)
	{
		enclosedObject.setProperty(descriptor, value);
	}

	public IObject getObjectByRelation(IRoleDescriptor descriptor)
	{
		return enclosedObject.getObjectByRelation(descriptor);
	}

	public void setObjectByRelation(IRoleDescriptor descriptor, IObject teammate)
	{
		enclosedObject.setObjectByRelation(descriptor, teammate);
	}

	public Collection getObjectsByRelation(IRoleDescriptor descriptor)
	{
		return enclosedObject.getObjectsByRelation(descriptor);
	}
	
	public void addObjectByRelation(IRoleDescriptor descriptor, IObject object)
	{
		enclosedObject.addObjectByRelation(descriptor, object);
	}
	
	public void removeObjectByRelation(IRoleDescriptor descriptor, IObject object)
	{
		enclosedObject.removeObjectByRelation(descriptor, object);
	}
	
	public void removeAllObjectsByRelation(IRoleDescriptor descriptor)
	{
		enclosedObject.removeAllObjectsByRelation(descriptor);
	}
	
	/**
	 * Reads back the same property names that doBeforeStore writes, cast to Date.
	 */
	public Date getCreationTime()
	{
		return (Date)getProperty("creationTime");
	}

	public Date getModificationTime()
	{
		return (Date)getProperty("modificationTime");
	}

	public User getCreatedBy()
	{
		return (User)getObjectByRelation("CreatedBy", "user");
	}

	public User getModifiedBy()
	{
		return (User)getObjectByRelation("ModifiedBy", "user");
	}

	public String toString()
	{
		return enclosedObject.toString();
	}
	
	/**
	 * Any two AObject instances with equal ids are equal, even of different subclasses or wrapping
	 * different enclosed objects; hashCode uses the same id so the two stay consistent in hash
	 * collections.
	 */
	public boolean equals(Object object)
	{
		return object instanceof AObject ?
			((AObject)object).getId().equals(this.getId()) : false;
	}

	public int hashCode()
	{
		return getId().hashCode();
	}
	
	public void doBeforeDelete(boolean permament){}
	
	/**
	 * Builds the text only when debug logging is on, so toString and the id lookup are skipped
	 * otherwise.
	 */
	public void dump(Log log)
	{
		if (log.isDebugEnabled())
		{
			StringBuffer properties = new StringBuffer("IcebergObject properties:\n");
			properties.append("Name = " + toString()).append('\n');
			properties.append("Id = " + getId()).append('\n');
			log.debug(properties.toString());
		}
	}
	
	public void storeLocally()
	{
		getConnection().storeLocally(this);
	}
	
	/**
	 * The base check always passes; BObject overrides it with a factory-supplied validator.
	 */
	public boolean isValid()
	{
		return true;
	}
}
