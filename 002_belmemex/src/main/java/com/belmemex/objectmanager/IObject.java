package com.belmemex.objectmanager;

import com.belmemex.core.log.Log;
import com.belmemex.models.base.DynamicSpace;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;
import com.belmemex.repository.runtime.IRoleDescriptor;

import java.io.Serializable;
import java.util.Collection;

/**
 * Interface, which defines object behavior.
 */
public interface IObject extends Serializable{
  /**
   * Get object ID.
   * @return object ID attribute value.
   */
  public ObjectId getId();
  
  /**
   * Checks whether object is persistent or not 
   * @return whether this object is persistent
   */ 
   public boolean isPersistent();
  
  /**
   * Checks whether object was changed comparing to persistence storage.
   * @return whether object was changed since there was loaded.
   */
  public boolean isChanged();
  
  /**
   * Get string representation
   * @return object string representation
   */   
  public String toString();

  /**
   * Obtain repository descriptor
   * @return repository descriptor
   */
  public IRepositoryDescriptor getRepositoryDescriptor();

  /**
   * Obtain class desriptor by component
   * @return IClassDescriptor for component
   */
  public IClassDescriptor getClassDescriptor();

  /**
   * Get connection to which this object is associated
   * @return connection to which this object is associated
   */
  public IConnection getConnection();

  /** 
   * Get value of property by attribute name
   * @param attrName name of atribute which value should be obtained.
   * @return iceberg component attribute value
   */
   public Object getProperty(String attrName);

  /** 
   * Set value of property by attribute name
   * @param attrName name of atribute which value should be set.
   * @param value value of attribute.
   */
   public void setProperty(String attrName, Object value);

  /** 
   * Get value of property by its attribute descriptor
   * @param attrDescr descriptor of attribute which value should be obtained.
   * @return iceberg component attribute value
   */
   public Object getProperty(IAttributeDescriptor attrDescr);

  /** 
   * Set value of property by its attribute descriptor
   * @param attrDescr descriptor of property which value should be assigned
   * @param value to assign
   */
   public void setProperty(IAttributeDescriptor attrDescr, Object value);
  
  /**
   * Analog of obligotary relations getters implemented in subclasses. This
   * getter provide access to the objects by 1-1 relation.
   * @param relationName name of the relation.
   * @param roleName name of the role which will be returned.
   * @return object linked by 1-1 relation with current object.
   */
  public IObject getObjectByRelation(String relationName, String roleName);
 
  /**
   * Analog of obligotary relations getters implemented in subclasses. This
   * getter provide access to the objects by 1-1 relation.
   * @param roleDescr descriptor of role which will be returned.
   * @return object linked by 1-1 relation with current object.
   */
  public IObject getObjectByRelation(IRoleDescriptor roleDescr);
 
  /**
   * Analog of obligotary relations setters implemented in subclasses. This
   * setter set object by 1-1 relation.
   * @param relationName name of the relation.
   * @param roleName name of the target role.
   * @param target object beeing linked.
   */
  public void setObjectByRelation(String relationName, String roleName, IObject target);
 
  /**
   * Analog of obligotary relations setters implemented in subclasses. This
   * setter set object by 1-1 relation.
   * @param roleDescr descriptor target role.
   * @param target object beeing linked.
   */
  public void setObjectByRelation(IRoleDescriptor roleDescr, IObject target);

  /**
   * Analog of obligotary relations getters implemented in subclasses. This
   * getter provide access to the objects by 1-m relation.
   * @param name name of the relation.
   * @param role name of the role which will be returned.
   * @return collection of the linked objects.
   */
  public Collection getObjectsByRelation(String name, String role);

  /**
   * Analog of obligotary relations getters implemented in subclasses. This
   * getter provide access to the objects by 1-m relation.
   * @param role descriptor of the role which will be returned.
   * @return collection of the linked objects.
   */
  public Collection getObjectsByRelation(IRoleDescriptor role);

  /**
   * Analog of obligotary relations setters implemented in subclasses. This
   * method creates a new 1-m relation to objects.
   * @param relationName name of the relation.
   * @param role name of the target role.
   * @param target object beeing linked.
   */
	public void addObjectByRelation(String relationName, String role, IObject target);
	
  /**
   * Analog of obligotary relations setters implemented in subclasses. This
   * method creates a new 1-m relation to objects.
   * @param roleDescr role descriptor of the role where object should be linked.
   * @param target object beeing linked.
   */
	public void addObjectByRelation(IRoleDescriptor roleDescr, IObject target);

  /**
   * Analog of obligotary relations setters implemented in subclasses. This
   * method removes a existing 1-m relation to objects.
   * @param relationName name of the relation.
   * @param role name of the target role.
   * @param target object beeing unlinked.
   */
	public void removeObjectByRelation(String relationName, String role, IObject target);
	
  /**
   * Analog of obligotary relations setters implemented in subclasses. This
   * method removes a existing 1-m relation to objects.
   * @param roleDescr role descriptor of the role where object should be unlinked.
   * @param target object beeing unlinked.
   */
	public void removeObjectByRelation(IRoleDescriptor roleDescr, IObject target);

  /**
   * Analog of obligotary relations setters implemented in subclasses. This
   * method removes all existing 1-m relations.
   * @param relationName name of the relation.
   * @param role name of the target role.
   */
	public void removeAllObjectsByRelation(String relationName, String role);
	
  /**
   * Analog of obligotary relations setters implemented in subclasses. This
   * method removes all existing 1-m relations.
   * @param roleDescr role descriptor of the role where all object should be unlinked.
   */
	public void removeAllObjectsByRelation(IRoleDescriptor roleDescr);

	/**
	 * Share component for assottiated dynamic space.
	 * @param dynamicSpace dynamic space associated with component.
	 **/
	public void share(DynamicSpace dynamicSpace);

	/**
	 * Share component for collection of assostiated dynamic space.
	 * @param dynamicSpaces collection of dynamic space associated with component.
	 **/
	public void share(Collection dynamicSpaces);
 
	/**
	 * Get Collection of associated dymanic spaces.
	 * @return Collection of assotiated dymanic spaces.
	 *
	**/
	public Collection getDynamicSpaces();
	
	//Events control section
	public void doBeforeStore();
	public void doBeforeDelete(boolean isRootObject);

	/**
	 * Object-side counterpart of IConnection.store(IObject).
	 */
	public void store();
	/**
	 * Object-side counterpart of IConnection.storeSync, which that interface marks as the internal
	 * synchronized store.
	 */
	public void storeSync();

  /**
   * Return adapter for object
   * @return adapter to class
   */  
  public Object getAdapter(Class adapterClass);

  /**
   * Dump object state 
   * @param log Log to dump
   */
  public void dump(Log log);
  
  /**
   * Check if object is valid before insert/update operation.
   * @return true if all verification constraints are satisfied.
   */
  public boolean isValid();
}
