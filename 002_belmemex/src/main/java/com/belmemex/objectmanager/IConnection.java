package com.belmemex.objectmanager;

import com.belmemex.models.base.DynamicSpace;
import com.belmemex.models.base.User;
import com.belmemex.objectmanager.ojb.DamagedObjectsException;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.ILanguageDescriptor;
import com.belmemex.repository.runtime.IRepositoryDescriptor;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Points to specific region - dynamic space into global space
 * Authorized user.
 * Language 
 */
public interface IConnection {
  /**
   * Obtain object manager instance for which this connection was created
   * @return object manager instance
   */
  public IObjectManager getObjectManager();
  
  /**
   * Obtain repository descriptor
   * @return IRepositoryDescriptor
   */
  public IRepositoryDescriptor getRepositoryDescriptor();
  
  /**
   * Obtain permision manager
   * @return IPermissionManager
   */
  public IPermissionManager getPermissionManager();
  
  /**
   * Obtain dynamic space 
   * @return dynamic space instance
   */
  public DynamicSpace getDynamicSpace();
  
  /**
   * Obtain user instance throw connections
   * @return User which connection associated
   */
  public User getUser();
  
  /**
   * Obtain language descriptor
   * @return Language descriptor for connection
   */
  public ILanguageDescriptor getLanguageDescriptor();

  /**
   * Obtain string resource factory
   * @return String factory instance for connection
   */   
  public IStringResourceFactory getResourceFactory();

  /** 
   * Clean object in cache and create new, which initialized only by IDs
   * @param object object to clean
   * @return cleaned object
   */
  public IObject cleanObjectInCache(IObject object);

  /** 
   * Dump all data to stream in XML. Only for internal using
   * @param stream to dump
   * @throw DamagedObjectsException in case of damaged objects were found during dump
   */
  public void dump(OutputStream stream) throws DamagedObjectsException;

  /** 
   * Dump specifield data to stream in XML. Only for internal using
   * @param stream to dump
   * @param processComponents list of components which data should be included to dump
   * @param processDynSpaces list of dynamic spaces which data should be included to dump
   * @param skipAttributes list of attributes which will be skipped in dump
   */
  public void dump(OutputStream stream, List<ObjectId> processComponents, List<ObjectId> processDynSpaces, List<ObjectId> skipAttributes);

  /** 
   * Create OQL query
   * @param clazz class in which this query is created (should be in schemas model).
   * @param text text of OQL query.
   * @return new OQL query instance.
   */
  public OqlQuery createOqlQuery(IClassDescriptor clazz, String text);

  /**
   * Execute OQL query and receive results in collection.
   * @param clazz class retriving objects of which
   * @param text text of OQL query
   * @param params eventual formal parameters in query text (like $1, $2 etc. tokens)
   * @return results of OQL query 
   */
  public Collection getCollectionByOql(Class clazz, String text, Object[] params);

  /**
   * Execute OQL query and receive results in collection
   * @param clazz class retriving objects of which
   * @param text text of OQL query
   * @param params eventual formal parameters in query text (like $1, $2 etc. tokens)
   * @return results of OQL query 
   */
  public Collection getCollectionByOql(IClassDescriptor clazz, String text, Object[] params);

  /**
   * Execute OQL query and receive results in collection
   * @param oql initialized OQL query instance
   * @param params eventual formal parameters in query text (like $1, $2 etc. tokens)
   * @return results of OQL query 
   */
  public Collection getCollectionByOql(OqlQuery oql, Object[] params);

  /**
   * Execute OQL query and receive iterator over results
   * @param clazz class retriving objects of which
   * @param text text of OQL query
   * @param params eventual formal parameters in query text (like $1, $2 etc. tokens)
   * @return iterator over objects selected by this query
   */

  public Iterator getIteratorByOql(Class clazz, String text, Object[] params);

  /**
   * Execute OQL query and receive iterator over results
   * @param clazz class retriving objects of which
   * @param text text of OQL query
   * @param params eventual formal parameters in query text (like $1, $2 etc. tokens)
   * @return iterator over objects selected by this query
   */
  public Iterator getIteratorByOql(IClassDescriptor clazz, String text, Object[] params);

  /**
   * Execute OQL query and receive iterator over results.
   * @param oql initialized OQL query instance
   * @param params eventual formal parameters in query text (like $1, $2 etc. tokens)
   * @return iterator over objects selected by this query 
   */
  public Iterator getIteratorByOql(OqlQuery oql, Object[] params);

  /**
   * Create DatasetQuery which will return selected components attributes.
   * @param clazz class retrieving objects of which
   * @param text text of OQL query 
   * @param selectedFields array of selected attributes
   */
  public DatasetQuery createDatasetQuery(IClassDescriptor clazz, String text, String[] selectedFields);

  /**
   * Execute dataset query and obtain iterator
   * @param query initialized query instance
   * @param params eventual formal parameters in query text (like $1, $2 etc. tokens)
   * @return iterator over query results.
   */
  public DatasetIterator getDatasetIteratorByOql(DatasetQuery query, Object[] params);

  /**
   * Obtain IObject by object ID
   * @param oid object ID of returned object
   * @return instance of IObject for which object id was passed
   */
  public IObject getByObjectId(ObjectId oid);
  
  /**
   * Rollback object to last stored value
   * @param obj to rollback
   */
  public void resetObject(IObject obj);
  
  /**
   * Open transaction
   */
  public void beginTransaction();
  
  /**
   * Commit transactions and store modified data to persistence storage
   */
  public void commitTransaction();

  /**
   * Rollback objects, which was modified during transaction, and close transaction
   */  
  public void rollbackTransaction();
  
  /**
   * Store object to persistence storage.
   * @param obj component instance to store.
   */
  public void store(IObject obj);
  
  // Internal synchronized store method
  public void storeSync(IObject obj);

  // Internal method returning data packet for object
  public Object getDataPacketForObject(IObject obj);

  /**
   * Store collection of components to persistence storage.
   * @param obj components instance to store.
   */
  public void storeCollection(Collection obj);
  
  /**
   * Remove component from persistence storage.
   * @param obj component instance to delete.
   */
  public void delete(IObject obj);
  
  /**
   * Remove component from persistence storage. If second parameter is true---
   * all dependent components will be removed from persistence storage.
   * @param obj object to delete.
   * @param cascade flag specifing whether dependent objects should be deleted.
   */
  public void delete(IObject obj, boolean cascade);
  
  /**
   * Remove object with the specified object ID from persistence storage.
   * @param oid ID of object to remove 
   */
  public void deleteByObjectId(ObjectId oid);

  /**
   * Delete collection of components from persistence storage.
   * @param collection components instance to delete.
   */
  public void deleteCollection(Collection collection);
  
  /**
   * Delete all objects selected by the specified OQL query.
   * @param oql initialized OQL query instance
   * @param params eventual formal parameters in query text (like $1, $2 etc. tokens)
   */ 
   public void deleteByOql(OqlQuery oql, Object[] params);

  /**
   * Create new instance of provided class.
   * @param clazz class which new instance will receive
   * @return iceberg component instance.
   */
  public IObject newObjectInstance(Class clazz);

  /**
   * Create new instance of class constructed by provided class descriptor.
   * @param clazz class descriptor which new instance will receive
   * @return iceberg component instance.
   */
  public IObject newObjectInstance(IClassDescriptor clazz);

  /**
   * Adds a listener for object change events.
   * @param clazz class descriptor receiving object change events
   * @param listener object change listener invoken on all object change events
   */
  public void addObjectChangeListener(IClassDescriptor clazz, IObjectChangeListener listener);

  /**
   * Remove event listener registered by {@link #addObjectChangeListener(IClassDescriptor, IObjectChangeListener)}
   * @param listener object change listener
   */
  public void removeObjectChangeListener(IObjectChangeListener listener);
 
  /**
   * Method for using by Internal ObjectManagers, which control changes
   */ 
  public void registerChangesAwareConnector(IChangesAwareConnector connector);
  
  /**
   * Method for using by Internal ObjectManagers, which control changes
   */ 
  public void unregisterChangesAwareConnector();
  
  /**
   * Check if connection opened
   * @return true, if yes
   */
  public boolean isOpened();
  
  /**
   * Close connection
   */
  public void close();
  
  /**
   * Takes the same IObject as store. Unlike store and storeSync, no further contract is stated
   * here.
   */
  public void storeLocally(IObject obj);
  
  /**
   * Takes the same IObject as delete(IObject). No cascade flag is offered.
   */
  public void deleteLocally(IObject obj);
  
  public void storeInternallyRaw(IObject obj);
}
