package com.belmemex.objectmanager;

/**
 * Event sent to {@link IObjectChangeListener}s after an object was changed.
 */
public class ObjectAfterChangeEvent {

  private IConnection source;
  private IObject object;
  private int action;
  private boolean storedLocally;

  /**
   * @param source connection through which the object is changed
   * @param obj the changed object
   * @param action 0 - insert, 1 - update, 2 - delete
   * @param storedLocally true when the change was made locally, false when it came from
   *        another peer
   */
  public ObjectAfterChangeEvent(IConnection source, IObject obj, int action, boolean storedLocally) {
    this.source = source;
    this.object = obj;
    this.action = action;
    this.storedLocally = storedLocally;
  }

  /**
   * @return connection through which the object is changed
   */
  public IConnection getSource() {
    return source;
  }

  /**
   * @return the changed object
   */
  public IObject getObject() {
    return object;
  }

  /**
   * @return 0 - insert, 1 - update, 2 - delete
   */
  public int getAction() {
    return action;
  }

  /**
   * @return true when the change was made locally, false when it came from another peer
   */
  public boolean isLocallyChanged() {
    return storedLocally;
  }
}
