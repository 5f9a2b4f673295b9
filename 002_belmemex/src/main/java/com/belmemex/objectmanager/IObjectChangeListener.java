package com.belmemex.objectmanager;

/**
 * Listener of object changes made through a connection. A listener registered for a class also
 * hears about changes of objects of its derived classes.
 *
 * @see IConnection#addObjectChangeListener
 * @see ObjectChangeListenerAdapter
 */
public interface IObjectChangeListener {

  /**
   * Called after an object was inserted, updated or deleted.
   * @param event the change event
   */
  public void processAfterChanged(ObjectAfterChangeEvent event);

  /**
   * Called before an object is inserted, updated or deleted.
   * @param event the change event
   */
  public void processBeforeChanging(ObjectBeforeChangeEvent event);
}
